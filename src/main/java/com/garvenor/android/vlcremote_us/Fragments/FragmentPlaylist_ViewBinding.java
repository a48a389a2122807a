/*
 * Binds FragmentPlaylist's annotated fields and click handlers to a given root view, in the form
 * ButterKnife's generated binders take. The constructor looks up each required view and casts it
 * into the fragment's field. It attaches a debouncing click listener that forwards to the matching
 * fragment method, collects the four touch buttons into one list, and loads the dialog strings
 * from the view's resources. unbind undoes this exactly once: it clears the fragment's view
 * fields, detaches every stored click listener, and throws if called again.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garvenor.android.vlcremote_us.R;

public class FragmentPlaylist_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and set to null by unbind; null marks the binding as already
     * released.
     */
    private FragmentPlaylist target;

    /**
     * Views that were given click listeners, kept so that unbind can remove those listeners.
     */
    private View view2131296401;
    private View view2131296413;
    private View view2131296415;
    private View view2131296399;
    private View view2131296424;

    public FragmentPlaylist_ViewBinding(final FragmentPlaylist target, View source) {
        this.target = target;

        View view;
        // The findRequiredView methods throw if the id is absent under source, so a layout missing
        // any of these views fails at bind time. The description string names the field or method
        // in that error.
        target.computerName = Utils.findRequiredViewAsType(source, R.id.TextRemote, "field 'computerName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btnFullScreen, "field 'btnFullscreen' and method 'btnFullscreen'");
        target.btnFullscreen = Utils.castView(view, R.id.btnFullScreen, "field 'btnFullscreen'", ImageButton.class);
        view2131296401 = view;
        // DebouncingOnClickListener drops clicks that come too soon after a previous one, then
        // calls doClick, which forwards the click to the fragment's handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnFullscreen(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'btnRandom'");
        target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
        view2131296413 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnRandom(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRepeat, "field 'btnRepeat' and method 'btnRepeat'");
        target.btnRepeat = Utils.castView(view, R.id.btnRepeat, "field 'btnRepeat'", ImageButton.class);
        view2131296415 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnRepeat(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnEmptyPlaylist, "field 'btnClean' and method 'btnClean'");
        target.btnClean = Utils.castView(view, R.id.btnEmptyPlaylist, "field 'btnClean'", ImageButton.class);
        view2131296399 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnClean(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnStopSearch, "field 'btnSearchStop' and method 'btnSearchStop'");
        target.btnSearchStop = Utils.castView(view, R.id.btnStopSearch, "field 'btnSearchStop'", Button.class);
        view2131296424 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnSearchStop(p0);
            }
        });
        target.editSearch = Utils.findRequiredViewAsType(source, R.id.EditSearch, "field 'editSearch'", EditText.class);

        // Looked up again by id, in the same order as the @BindViews annotation: fullscreen,
        // random, repeat, empty playlist.
        final ImageButton[] TmpTouchButtons = new ImageButton[] {
            Utils.findRequiredViewAsType(source, R.id.btnFullScreen, "field 'touchButtons'", ImageButton.class),
            Utils.findRequiredViewAsType(source, R.id.btnRandom, "field 'touchButtons'", ImageButton.class),
            Utils.findRequiredViewAsType(source, R.id.btnRepeat, "field 'touchButtons'", ImageButton.class),
            Utils.findRequiredViewAsType(source, R.id.btnEmptyPlaylist, "field 'touchButtons'", ImageButton.class)};

        target.touchButtons = Utils.listFilteringNull(TmpTouchButtons);

        // The strings come from the bound view's context and fill the fragment's @BindString
        // fields.
        Context context = source.getContext();
        Resources res = context.getResources();
        target.would_you_like2 = res.getString(R.string.would_you_like2);
        target.are_you_sure = res.getString(R.string.are_you_sure);
        target.yes = res.getString(R.string.yes);
        target.no = res.getString(R.string.no);
    }

    @Override
    public void unbind() {
        FragmentPlaylist target = this.target;
        // A second unbind throws instead of repeating the cleanup on already cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.computerName = null;
        target.btnFullscreen = null;
        target.btnRandom = null;
        target.btnRepeat = null;
        target.btnClean = null;
        target.btnSearchStop = null;
        target.editSearch = null;
        target.touchButtons = null;

        // Removing the listeners drops the views' references to the anonymous listeners, which
        // hold the fragment.
        view2131296401.setOnClickListener(null);
        view2131296401 = null;
        view2131296413.setOnClickListener(null);
        view2131296413 = null;
        view2131296415.setOnClickListener(null);
        view2131296415 = null;
        view2131296399.setOnClickListener(null);
        view2131296399 = null;
        view2131296424.setOnClickListener(null);
        view2131296424 = null;
    }
}
