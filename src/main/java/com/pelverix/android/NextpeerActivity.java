/*
 * One activity serves every dashboard entry point. The static launch methods build a new-task
 * intent with a launch mode extra, and onCreate uses that mode to pick the first screen from
 * MainFragmentController, except when the activity is recreated. Screens get their callbacks
 * through getSupportedDelegate, which forwards to the controller. The controller closes the
 * activity through onShouldDismiss. A back press goes to the controller first, then to the root
 * screen, then to the fragment back stack.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

/**
 * The dashboard: hosts MainFragmentController's screens, shows their title and the settings
 * button, and closes when the controller asks. Every entry point starts it in a new task, since
 * the library holds only the application context.
 */
public final class NextpeerActivity extends FragmentActivity implements MainFragmentController.DismissListener, BaseFragment.Listener {

    /**
     * Intent extra holding one of the LAUNCH_ codes below; onCreate falls back to LAUNCH_DASHBOARD
     * when it is missing.
     */
    private static final String EXTRA_LAUNCH_MODE = "np__launch_mode";

    private static final int LAUNCH_DASHBOARD = 0;
    private static final int LAUNCH_PENDING = 1;
    private static final int LAUNCH_AFTER_TOURNAMENT_END = 2;
    private static final int LAUNCH_TOURNAMENT_ERROR = 3;

    private MainFragmentController controller = null;

    static void launchDashboard(final Context context) {
        NextpeerActivity.start(context, LAUNCH_DASHBOARD, new Bundle());
    }

    /**
     * The pending bundle carries the id of the match to open.
     */
    static void launchPending(final Context context) {
        // The bundle comes from Nextpeer rather than being built here, so its match id reaches
        // onCreate as intent extras.
        NextpeerActivity.start(context, LAUNCH_PENDING, Nextpeer.getInstance().consumePendingBundle());
    }

    static void showAfterTournamentEnd(final Context context) {
        NextpeerActivity.start(context, LAUNCH_AFTER_TOURNAMENT_END, new Bundle());
    }

    static void showTournamentError(final Context context) {
        NextpeerActivity.start(context, LAUNCH_TOURNAMENT_ERROR, new Bundle());
    }

    private static void start(final Context context, final int launchMode, final Bundle extras) {
        final Intent intent = new Intent(context, NextpeerActivity.class);
        // Needed because the context may not be an activity, and a non-activity context cannot
        // start an activity without FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        // Put after the extras, so the launch mode wins over any key of the same name in the
        // bundle.
        intent.putExtra(EXTRA_LAUNCH_MODE, launchMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The controller must exist before the restored screens attach and ask for it.
        this.controller = new MainFragmentController(this.getSupportFragmentManager(), this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.np__activity_nextpeer);
        this.findViewById(R.id.np__activity_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View title) {
                // Tapping the title shows the powered-by dialog.
                new PoweredByDialog().show(NextpeerActivity.this.getSupportFragmentManager(), "NPUIPoweredByDialog");
            }
        });
        if (savedInstanceState != null) {
            // A recreated activity keeps its restored screens, so no first screen is pushed again.
            return;
        }
        switch (this.getIntent().getIntExtra(EXTRA_LAUNCH_MODE, LAUNCH_DASHBOARD)) {
        case LAUNCH_PENDING:
            // Reads the match id from the extras that launchPending copied into the intent.
            this.controller.openMatch(TournamentArgs.getMatchId(this.getIntent().getExtras()));
            break;
        case LAUNCH_AFTER_TOURNAMENT_END:
            this.controller.handleLaunchExtras();
            break;
        case LAUNCH_TOURNAMENT_ERROR:
            this.controller.showDisconnectIfNeeded();
            break;
        default:
            this.controller.showLoginIfNeeded();
            break;
        }
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        // Screens set the title through the activity, so every setTitle call is mirrored into the
        // layout's own title view.
        super.onTitleChanged(title, color);
        ((TextView) this.findViewById(R.id.np__activity_title)).setText(title);
    }

    /**
     * A screen closing the dashboard (tournament start) also pauses it: only a pause that keeps
     * the dashboard open pauses the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!this.isFinishing()) {
            this.controller.pauseRootFragment();
        }
    }

    /**
     * Back runs the screen's back hook, then goes to the previous screen; from the first screen
     * it closes the dashboard.
     */
    @Override
    public void onBackPressed() {
        // A false return means the controller used the press itself.
        if (!this.controller.handleBackPressed()) {
            return;
        }
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Only the fragment tagged NPRootFragment gets the back hook, and only when it is a
        // BaseFragment.
        final Fragment root = fragmentManager.findFragmentByTag("NPRootFragment");
        if (root instanceof BaseFragment) {
            ((BaseFragment) root).handleBackPressed();
        }
        // Pops only while more than one entry exists; with one entry left, resetState handles the
        // first screen instead.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        }
        else {
            this.controller.resetState();
        }
    }

    /**
     * false: a tournament is starting and the game takes over. true: the player is done, the game
     * resumes.
     */
    @Override
    public void onShouldDismiss(final boolean shouldAnimate) {
        // Nextpeer is told the dashboard is going in both cases, before the activity finishes.
        Nextpeer.getInstance().notifyDisappear();
        if (shouldAnimate) {
            // Only when returning to the game are the launch extras cleared and the session ended;
            // a starting tournament keeps them.
            TournamentArgs.clearExtras();
            Nextpeer.getInstance().endSession();
        }
        this.finish();
    }

    @Override
    public BaseFragment.Callback getSupportedDelegate(final ScreenType type) {
        // Screens ask the activity for their callback by screen type, and the controller owns that
        // mapping.
        return this.controller.getSupportedDelegate(type);
    }

    void makeSettingButtonVisible(final View.OnClickListener listener) {
        // The views come from np__activity_nextpeer, so these methods work only after
        // setContentView has run in onCreate.
        final View button = this.findViewById(R.id.np__activity_settings_button);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    void makeSettingButtonGone() {
        this.findViewById(R.id.np__activity_settings_button).setVisibility(View.GONE);
    }
}
