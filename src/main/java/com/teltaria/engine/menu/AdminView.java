/*
 * Hosts the admin screens in a ViewSwitcher that holds at most two children, building a fresh menu
 * view on each navigation and passing back, start, resume and pause on to whichever child is
 * showing. onStart reads the activity's intent to pick the first screen. navigateTo then builds
 * that screen, pauses the outgoing one, recycles the hidden slot, sets the animation, shows the
 * new view and starts it. releaseViews destroys every child. currentScreen records the last screen
 * navigated to, so a request for the same screen is ignored.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.teltaria.engine.activity.AdminActivity;

import app.data.BaselineStore;
import app.res.AnimIds;
import app.res.SurveyErrors.SurveyException;
import app.res.LayoutIds;
import app.res.ResourceIds;

@SuppressLint("ViewConstructor")
public class AdminView extends BaseMenuView
{
    public enum Screen
    {
        AdminMain,
        SurveySelect,
        Baseline
    }

    public enum Transition
    {
        Forward,
        Backward,
        None
    }

    /**
     * Null until the first navigateTo; navigateTo compares each request against it to skip
     * rebuilding the screen already set.
     */
    private Screen currentScreen;
    private ViewSwitcher switcher;

    /**
     * Every other method assumes the switcher found here is present, until releaseViews sets it to
     * null.
     */
    public AdminView(AdminActivity act)
    {
        super(act);
        setContentView(LayoutIds.adminLayout);
        switcher = (ViewSwitcher)findViewById(ResourceIds.screenSwitcher);
    }

    @Override
    public void onBack()
    {
        // The switcher is empty before the first navigation; its children are assumed to be
        // BaseMenuView instances.
        if (switcher.getCurrentView() != null)
        {
            ((BaseMenuView) switcher.getCurrentView()).onBack();
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Reports false, meaning not handled, when nothing is showing; otherwise the showing child
        // decides.
        return switcher.getCurrentView() != null && ((BaseMenuView) switcher.getCurrentView()).onBackPressed();
    }

    @Override
    protected void releaseViews()
    {
        // The null check lets releaseViews run more than once; later calls do nothing.
        if (switcher != null)
        {
            removeScreens();

            switcher = null;
        }
    }

    private void removeScreens()
    {
        // Index 0 is always removed, so the remaining children shift down; each view is detached
        // before it is destroyed.
        while (switcher.getChildCount() > 0)
        {
            BaseMenuView v = (BaseMenuView)switcher.getChildAt(0);
            switcher.removeViewAt(0);
            v.destroy();
        }
    }

    @Override
    protected void onStart()
    {
        // Stays true unless one of the branches below has already opened Baseline.
        boolean mainRequested = true;

        // Any StartupMode other than 4 falls through to the main screen, and because of the
        // else-if, FromBaseline is not examined at all in that case.
        if (getAdminActivity().getIntent().hasExtra("StartupMode"))
        {
            // startup mode 4 opens the baseline screen directly
            if (getAdminActivity().getIntent().getIntExtra("StartupMode", 0) == 4)
            {
                removeScreens();
                // The children were just removed, so clearing the screen stops navigateTo from
                // returning early when Baseline was the last screen.
                currentScreen = null;
                navigateTo(Screen.Baseline, Transition.None);
                mainRequested = false;
            }
        }
        else if (getAdminActivity().getIntent().hasExtra("FromBaseline")
                && getAdminActivity().getIntent().getBooleanExtra("FromBaseline", false))
        {
            // Cleared so that a later onStart with the same intent does not redirect to Baseline
            // again.
            getAdminActivity().getIntent().putExtra("FromBaseline", false);
            try
            {
                // Baseline is reopened only when the store has entries; with a count of zero or a
                // SurveyException, the main screen is used.
                if (BaselineStore.count(getContext()) > 0)
                {
                    removeScreens();
                    navigateTo(Screen.Baseline, Transition.None);
                    mainRequested = false;
                }
            }
            catch (SurveyException ex)
            {
                ex.printStackTrace();
            }
        }

        if (mainRequested)
        {
            // An empty switcher means this is the first start, so the main screen is built;
            // otherwise the view already showing is restarted.
            if (switcher.getCurrentView() == null)
            {
                navigateTo(Screen.AdminMain, Transition.None);
            }
            else
            {
                ((BaseMenuView) switcher.getCurrentView()).onStart();
            }
        }
    }

    @Override
    protected void onResume()
    {
        if (switcher.getCurrentView() != null)
        {
            ((BaseMenuView) switcher.getCurrentView()).onResume();
        }
    }

    @Override
    protected void onPause()
    {
        if (switcher.getCurrentView() != null)
        {
            ((BaseMenuView) switcher.getCurrentView()).onPause();
        }
    }

    public void navigateTo(Screen scr, Transition transition)
    {
        if (scr == currentScreen)
        {
            return;
        }

        BaseMenuView menu = null;

        // AdminMain builds SurveySelectMenuView and SurveySelect builds SurveyListMenu.
        switch (scr)
        {
            case AdminMain:
                menu = new SurveySelectMenuView(getAdminActivity(), this);
                break;


            case SurveySelect:
                menu = new SurveyListMenu(getAdminActivity(), this);
                break;

            case Baseline:
                menu = new BaselineSurveyMenu(getAdminActivity(), this);
                break;
        }

        if (menu == null)
        {
            return;
        }

        menu.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The outgoing screen is paused before its slot can be reused.
        if (switcher.getCurrentView() != null)
        {
            ((BaseMenuView) switcher.getCurrentView()).onPause();
        }

        // the switcher holds at most two screens; the one not shown is replaced
        if (switcher.getChildCount() < 2)
        {
            switcher.addView(menu);
        }
        else
        {
            // With children [A, B] and A showing, B is destroyed and the new menu is appended. In
            // both cases the only two children left are the one showing and the new menu, so
            // showNext lands on the new menu.
            BaseMenuView lastMenuView;

            if (switcher.getCurrentView() == switcher.getChildAt(0))
            {
                lastMenuView = (BaseMenuView)switcher.getChildAt(1);
                switcher.removeViewAt(1);
            }
            else
            {
                lastMenuView = (BaseMenuView)switcher.getChildAt(0);
                switcher.removeViewAt(0);
            }

            lastMenuView.destroy();
            switcher.addView(menu);
        }

        currentScreen = scr;

        switch (transition)
        {
            case Forward:
                switcher.setInAnimation(getContext(), AnimIds.forwardIn);
                switcher.setOutAnimation(getContext(), AnimIds.forwardOut);
                break;
            case Backward:
                switcher.setInAnimation(getContext(), AnimIds.backwardIn);
                switcher.setOutAnimation(getContext(), AnimIds.backwardOut);
                break;
            case None:
                // The switcher keeps the last animations it was given, so None must clear them to
                // make the swap instant.
                switcher.setInAnimation(null);
                switcher.setOutAnimation(null);
                break;
        }

        switcher.showNext();
        // The header comes from the new menu and is set before that menu's onStart runs.
        getAdminActivity().setHeaderText(menu.getHeaderString());
        menu.onStart();
    }

    @Override
    public String getHeaderString()
    {
        return "Administration";
    }
}
