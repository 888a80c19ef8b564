/*
 * Checks custom view and library classes directly under Robolectric. Each of the three scrim inset
 * layouts must draw its foreground only over the insets it was handed. The scrolling title must
 * stay focused, and the detaching list must drop its adapter when it leaves the window. The Glide
 * module registered in the manifest must set its decode format. Protected and private members are
 * reached by reflection.
 */
package com.mivorio.dev241078.app571636;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewClassesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A scrim layout paints its drawable over the inset edges only. */
    @Test
    public void scrimLayoutsDrawOverTheirInsets() throws Exception {
        for (Class<? extends ViewGroup> type : new Class[]{ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            // Each layout is built from an attribute set that gives insetForeground the same
            // opaque red as Color.RED.
            ViewGroup layout = type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(context, scrimAttributes());
            assertTrue(layout.willNotDraw());
            // fitSystemWindows is protected, so it is called by reflection with a top inset of 10
            // and a bottom inset of 20.
            Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            Rect insets = new Rect(0, 10, 0, 20);
            // The layout consumes the insets and returns true.
            assertTrue((Boolean) fit.invoke(layout, insets));
            // Changing the caller's rect after the call checks that the layout kept its own copy:
            // with a top of 30, the pixel at y 15 would be red.
            insets.top = 30;
            layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 40, 100);
            Bitmap bitmap = Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // In the 40 by 100 layout, the top band covers y 0 to 9 and the bottom band y 80 to
            // 99, so y 5 and y 90 are red while y 15 and y 50 stay clear.
            assertEquals(Color.RED, bitmap.getPixel(20, 5));
            assertEquals(0, bitmap.getPixel(20, 50));
            assertEquals(0, bitmap.getPixel(20, 15));
            assertEquals(Color.RED, bitmap.getPixel(20, 90));
        }
    }

    private AttributeSet scrimAttributes() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    /** The title keeps scrolling: it reports focus and ignores losing it. */
    @Test
    public void scrollingTextViewKeepsFocus() {
        ScrollingTextView view = new ScrollingTextView(context);
        // Focus is reported without any request for it.
        assertTrue(view.isFocused());
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }

    /** The list lets go of its adapter when it leaves the window. */
    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        // Adding the list under the activity's content root attaches it to a window, and removing
        // it undoes that.
        activity.setContentView(root);
        root.addView(list);
        assertSame(adapter, list.getAdapter());
        root.removeView(list);
        // Detaching from the window is what clears the adapter.
        assertNull(list.getAdapter());
    }

    /** Glide's manifest lookup finds the app's module, whose options ask for ARGB_8888. */
    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        // Reads the modules declared in the app manifest's meta-data; exactly one must be found.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is private in GlideBuilder, so the value set by applyOptions is read by
        // reflection.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
