/*
 * Checks the screens' shared base under Robolectric. Each test starts the HTTP stub with
 * App.start, hands the same stub to App.stop afterwards, launches the podcast list through
 * App.launch, and drives screens by calling their menu and click handlers directly. Where a screen
 * leads is read from the intent Robolectric records as the next started activity. That intent is
 * then used to build the target screen, so the target gets whatever extras its caller put there.
 * navigate fills a fresh options menu and selects its one navigation item, toolbarTitle reads the
 * toolbar, and openEpisode turns a tap on the first row into a running episode screen.
 */
package com.ixlerel.dev14624.app1091379;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import server.HttpStub;

/** The screen base: title, Up, the navigation between the screens, the toolbar colours. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Kept from setUp to tearDown so that App.stop receives the very instance App.start returned.
     */
    private HttpStub stub;

    @Before
    public void setUp() throws Exception {
        stub = App.start();
    }

    @After
    public void tearDown() {
        App.stop(stub);
    }

    @Test
    public void listAndAudioPlayerReachEachOtherThroughTheNavigation() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        Intent intent = navigate(list, "Audio Player");
        // The list's menu must hold exactly one navigation item, labelled "Audio Player", and
        // selecting it must start the player screen.
        assertEquals(Audioplayer_1609030714_3597670034.class.getName(), intent.getComponent().getClassName());

        // The player is built from the intent the list started. setup() takes it through create,
        // start and resume before its own menu is read.
        Audioplayer_1609030714_3597670034 player =
                Robolectric.buildActivity(Audioplayer_1609030714_3597670034.class, intent).setup().get();
        intent = navigate(player, "Podcast");
        assertEquals(Podcast_1609030714_a229c7f309.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void toolbarShowsTheScreensTitle() {
        assertEquals("Podcast", toolbarTitle(App.launch().get()));
        assertEquals("Audio Player", toolbarTitle(
                Robolectric.buildActivity(Audioplayer_1609030714_3597670034.class).setup().get()));
    }

    @Test
    public void episodeShowsUpAndUpReturnsToTheList() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        // DISPLAY_HOME_AS_UP is a single bit of the display options. Masking with it leaves 0 on
        // the list, which must show no Up arrow, and a non-zero value on the episode screen.
        assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Podcast_1609030714_a229c7f309_Episode episode = openEpisode(list);
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Clicking android.R.id.home is what a tap on Up delivers. The episode screen must both
        // start the list and finish itself.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast_1609030714_a229c7f309.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeTakesTheToolbarColours() {
        Podcast_1609030714_a229c7f309 list = App.launch().get();
        list.recyclerView.getChildAt(0).performClick();
        // Only create() runs here, so the layout exists and its colours can be overwritten before
        // the base's start work runs.
        ActivityController<Podcast_1609030714_a229c7f309_Episode> controller = Robolectric.buildActivity(
                Podcast_1609030714_a229c7f309_Episode.class, shadowOf(list).getNextStartedActivity()).create();
        // The layout's own colours are cleared: what shows after the start is what the base handed over.
        Podcast_1609030714_a229c7f309_Episode episode = controller.get();
        View header = episode.findViewById(R.id.episode_header);
        View controls = episode.findViewById(R.id.music_controls);
        TextView time = (TextView) episode.findViewById(R.id.time_current);
        // A background of 0 is transparent and 0xff000000 is opaque black. Either value still
        // showing after the start would mean the base did not apply its own colours.
        header.setBackgroundColor(0);
        controls.setBackgroundColor(0);
        time.setTextColor(0xff000000);
        // The remaining life-cycle steps, in launch order, after which the colours are read.
        controller.start().postCreate(null).resume().visible();

        int primary = episode.getResources().getColor(R.color.primary);
        assertEquals(primary, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) controls.getBackground()).getColor());
        // The primary colour is a dark blue: its labels are near-white.
        assertEquals(0xdfffffff, time.getCurrentTextColor());
    }

    /** Selects the one navigation item of the options menu, titled label; returns the started intent. */
    private static Intent navigate(AndromoActivity from, String label) {
        // A new, empty MenuBuilder is filled by the screen's own onCreateOptionsMenu, the same way
        // the toolbar's menu is filled.
        MenuBuilder menu = new MenuBuilder(from);
        from.onCreateOptionsMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only items in the R.id.navigation group count, so other options items in the same
            // menu are left out of the one-item check.
            if (menu.getItem(i).getGroupId() == R.id.navigation) {
                items.add(menu.getItem(i));
            }
        }
        assertEquals(1, items.size());
        assertEquals(label, items.get(0).getTitle().toString());
        // FEATURE_OPTIONS_PANEL is the feature id a window passes for options items, so the
        // selection takes the same path as a real tap.
        from.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, items.get(0));
        return shadowOf(from).getNextStartedActivity();
    }

    private static String toolbarTitle(AndromoActivity screen) {
        // Checked first so that a correct title on a hidden bar does not pass.
        assertTrue(screen.getSupportActionBar().isShowing());
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getTitle().toString();
    }

    /** Taps the list's first episode and opens the episode screen it starts. */
    private static Podcast_1609030714_a229c7f309_Episode openEpisode(Podcast_1609030714_a229c7f309 list) {
        // The click makes the list start the episode screen, and the recorded intent builds that
        // screen with the list's extras.
        list.recyclerView.getChildAt(0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(Podcast_1609030714_a229c7f309_Episode.class, intent).setup().get();
    }
}
