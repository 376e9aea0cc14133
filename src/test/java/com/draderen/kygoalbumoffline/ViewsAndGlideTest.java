/*
 * Checks the app's custom views and its Glide setup under Robolectric, with each test using a
 * freshly set-up Activity as its context and window. The image-view tests build views from
 * attribute sets, give them a 200 by 100 drawable (a 2:1 ratio), and check the measured sizes. The
 * recycler test attaches a view, removes it, and checks its adapter. The Glide test decodes a
 * small JPEG on a separate waiting thread while the test thread pumps the main looper.
 */
package com.draderen.kygoalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up activity and
     * window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the view from attributes as layout inflation would. The ancestor id and the 0.5 width
     * ratio are always set together, and the drawable's 200 by 100 intrinsic size fixes the ratio
     * that every size check relies on.
     */
    private AspectRatioImageView imageView(final String flags, final String ancestor) {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags);
        if (ancestor != null) {
            attrs.addAttribute(R.attr.maxSizeViewId, ancestor).addAttribute(R.attr.widthRatio, "0.5");
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromTheDrawable() {
        final AspectRatioImageView widthOnly = imageView("width", null);
        // An exact width of 400 with a free height: the height follows as 400 × 100 / 200 = 200.
        widthOnly.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, widthOnly.getMeasuredWidth());
        assertEquals(200, widthOnly.getMeasuredHeight());

        final AspectRatioImageView both = imageView("width|height", null);
        // Both sides are capped. A width of 400 would need a height of 200, which is over the 150
        // cap, so the height of 150 rules and the width becomes 150 × 2 = 300.
        both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsAncestor() {
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        final FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Puts the ancestor under the activity's window, so the upward walk from the view has a
        // top to reach.
        activity.setContentView(new FrameLayout(activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(ancestor, new ViewGroup.LayoutParams(400, 400));
        final AspectRatioImageView view = imageView("width", "@android:id/content");
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Half the ancestor's 400 px gives a 200 px limit, so the height follows 200 px of width.
        assertEquals(100, view.getMeasuredHeight());

        // An id that no ancestor has: the walk stops at the window's top view and sets no limit.
        final AspectRatioImageView unlimited = imageView("width", "@android:id/button1");
        parent.addView(unlimited);
        unlimited.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With no limit, the full 400 px of allowed width gives a height of 400 / 2 = 200.
        assertEquals(200, unlimited.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        final DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // The view must be attached to a window for its removal to count as a detach. The
        // assertion before removal shows that attaching alone keeps the adapter.
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        assertNotNull(view.getAdapter());
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void glideTakesItsSettingsFromTheManifest() throws Exception {
        final Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Glide.with needs support Fragments, which this build does not have; a RequestManager
        // made directly starts Glide with Glide.get(context) all the same.
        final RequestManager glide = new RequestManager(activity, listener -> { }, Collections::emptySet);
        // into(8, 8) returns a future whose get blocks, so it cannot be waited on from the thread
        // that has to run the main looper.
        final FutureTarget<Bitmap> target = glide.load(jpeg.toByteArray()).asBitmap().into(8, 8);
        final AtomicReference<Object> result = new AtomicReference<>();
        final Thread waiter = new Thread(() -> {
            try {
                result.set(target.get());
            } catch (final Exception e) {
                result.set(e);
            }
        });
        waiter.start();
        // The test thread pumps the main looper while the waiter blocks. Joining for 10 ms bounds
        // each round, so the result's delivery gets its turn between idles.
        while (waiter.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
        // An exception from the load is rethrown on the test thread, so the test fails with its
        // own cause.
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        // The JPEG source must come back as ARGB_8888, the decode format that the test's name ties
        // to the Glide settings in the manifest.
        assertEquals(Bitmap.Config.ARGB_8888, ((Bitmap) result.get()).getConfig());
    }
}
