/*
 * Hosts the options sub-pages in a ViewSwitcher and forwards lifecycle and back events to
 * whichever page is displayed. showPage builds a new page for the requested MenuPage, pauses the
 * current one, and keeps at most two children by destroying the hidden one. It then picks the
 * transition animations, shows the new page, sets the activity header and starts the page.
 * Sub-pages hold a reference to this switcher and call showPage to navigate. A back press that the
 * displayed page does not handle returns the activity to admin mode.
 */
package com.teltaria.engine.menu;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.teltaria.engine.activity.AdminActivity;

import app.res.AnimIds;
import app.res.AppStrings;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

@SuppressLint("ViewConstructor")
public class MenuSwitcherPage extends BaseMenuView {
    /**
     * The last page passed to showPage; asking for the same page again is ignored.
     */
    private MenuPage selectedPage;
    private ViewSwitcher pageSwitcher;

    public enum MenuPage {
        GeneralOptions,
        AdvancedOptions,
        ShowHideAdmin,
        QuickSelect,
        AutoUpload,
        KioskInactive,
        KioskWarning
    }

    public enum TransitionDirection {
        Forward,
        Backward,
        None
    }

    public MenuSwitcherPage(AdminActivity adminActivity) {
        super(adminActivity);
        setContentView(LayoutIds.menu_switcher);
        this.pageSwitcher = (ViewSwitcher) findViewById(ResourceIds.menu_view_switcher);
    }

    @Override
    public void onBack() {
        // Forwards to the displayed page and does nothing while no page is shown.
        if (this.pageSwitcher.getCurrentView() != null) {
            ((BaseMenuView) this.pageSwitcher.getCurrentView()).onBack();
        }
    }

    @Override
    protected void releaseViews() {
        // Removes pages one at a time from the front and destroys each one after detaching it,
        // then drops the switcher reference; a second call finds it null and does nothing.
        ViewSwitcher viewSwitcher = this.pageSwitcher;
        if (viewSwitcher != null) {
            while (viewSwitcher.getChildCount() > 0) {
                BaseMenuView baseMenuView = (BaseMenuView) this.pageSwitcher.getChildAt(0);
                this.pageSwitcher.removeViewAt(0);
                baseMenuView.destroy();
            }
            this.pageSwitcher = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // If there is no page, or the page returns false, the activity switches to admin mode.
        // Either way, the press counts as handled.
        if (!(this.pageSwitcher.getCurrentView() != null && ((BaseMenuView) this.pageSwitcher.getCurrentView()).onBackPressed())) {
            getAdminActivity().switchMode(AdminActivity.Mode.Admin);
        }
        return true;
    }

    @Override
    protected void onPause() {
        if (this.pageSwitcher.getCurrentView() != null) {
            ((BaseMenuView) this.pageSwitcher.getCurrentView()).onPause();
        }
    }

    @Override
    protected void onStart() {
        // The first start shows general options without animation; later starts restart the page
        // already displayed.
        if (this.pageSwitcher.getCurrentView() == null) {
            showPage(MenuPage.GeneralOptions, TransitionDirection.None);
        } else {
            ((BaseMenuView) this.pageSwitcher.getCurrentView()).onStart();
        }
    }

    @Override
    protected void onResume() {
        if (this.pageSwitcher.getCurrentView() != null) {
            ((BaseMenuView) this.pageSwitcher.getCurrentView()).onResume();
        }
    }

    public void showPage(MenuPage menuPage, TransitionDirection transitionDirection) {
        // Compared with the last selected page, not with the view on screen.
        if (menuPage == this.selectedPage) {
            return;
        }
        BaseMenuView baseMenuView = null;
        // Each call builds a new page instance for the requested value.
        switch (menuPage) {
            case GeneralOptions:
                baseMenuView = new GeneralOptionsPage(getAdminActivity(), this);
                break;
            case ShowHideAdmin:
                baseMenuView = new ThreeWayOptionsMenuView(getAdminActivity(), this);
                break;
            case QuickSelect:
                baseMenuView = new GeneralOptionsMenuView(getAdminActivity(), this);
                break;
            case AutoUpload:
                baseMenuView = new AutoUploadPage(getAdminActivity(), this);
                break;
            case KioskInactive:
                baseMenuView = new KioskInactivePage(getAdminActivity(), this);
                break;
            case KioskWarning:
                baseMenuView = new KioskWarningPage(getAdminActivity(), this);
                break;
            case AdvancedOptions:
                baseMenuView = new GeneralOptionsView(getAdminActivity(), this);
                break;
        }
        if (baseMenuView == null) {
            return;
        }
        baseMenuView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The outgoing page is paused before anything is removed, so a sub-page whose onPause
        // saves its selection does so before the navigation.
        if (this.pageSwitcher.getCurrentView() != null) {
            ((BaseMenuView) this.pageSwitcher.getCurrentView()).onPause();
        }
        // The switcher keeps at most two pages: the hidden one is replaced by the new page.
        if (this.pageSwitcher.getChildCount() < 2) {
            this.pageSwitcher.addView(baseMenuView);
        } else {
            // With two children, the one not displayed is the older page. For example, if the
            // current page is at index 1, index 0 is removed and destroyed, the current page
            // becomes the only child, and the new page is appended after it.
            BaseMenuView removedView = this.pageSwitcher.getCurrentView() == this.pageSwitcher.getChildAt(0) ? (BaseMenuView) this.pageSwitcher.getChildAt(1) : (BaseMenuView) this.pageSwitcher.getChildAt(0);
            if (this.pageSwitcher.getCurrentView() == this.pageSwitcher.getChildAt(0)) {
                this.pageSwitcher.removeViewAt(1);
            } else {
                this.pageSwitcher.removeViewAt(0);
            }
            removedView.destroy();
            this.pageSwitcher.addView(baseMenuView);
        }
        // Recorded only once the new page is in the switcher.
        this.selectedPage = menuPage;
        switch (transitionDirection) {
            case Forward:
                this.pageSwitcher.setInAnimation(getContext(), AnimIds.forward_in);
                this.pageSwitcher.setOutAnimation(getContext(), AnimIds.forward_out);
                break;
            case Backward:
                this.pageSwitcher.setInAnimation(getContext(), AnimIds.backward_in);
                this.pageSwitcher.setOutAnimation(getContext(), AnimIds.backward_out);
                break;
            case None:
                this.pageSwitcher.setInAnimation(null);
                this.pageSwitcher.setOutAnimation(null);
                break;
            default:
                break;
        }
        // The new page is the last child and the current page comes before it, so showNext moves
        // to the new page with the animations set above. On the very first call, the new page is
        // the only child and stays displayed.
        this.pageSwitcher.showNext();
        // The header is taken from the new page, and its onStart runs once it is on screen.
        getAdminActivity().setHeaderText(baseMenuView.getHeaderString());
        baseMenuView.onStart();
    }

    @Override
    public String getHeaderString() {
        return AppStrings.getReplacedString(getContext(), StringIds.options_menu_title);
    }
}
