package com.valvatix.kp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, as a device gives it: MainActivity built through its lifecycle, the billing
 * stand-in handed to bindService, media that plays for 100 ms, and the looper and background
 * tasks run until the app is idle. Also a user's taps on what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final InAppBillingServiceStandIn m_billing = new InAppBillingServiceStandIn();
    /** Every MediaPlayer the app made, in the order made. */
    protected final List<ShadowMediaPlayer> m_players = new ArrayList<>();
    /** The app's files that were open while a player took its data source. */
    protected final Set<String> m_openedFiles = new HashSet<>();
    /** AsyncTask's background tasks not yet finished. */
    protected static final AtomicInteger s_pendingTasks = new AtomicInteger();
    /** Background tasks wait until this is open, so a test can run the main looper first. */
    protected volatile CountDownLatch m_backgroundHold = new CountDownLatch(0);
    protected ActivityController<MainActivity> m_controller;
    protected MainActivity m_activity;

    @Before
    public void setUpHost() {
        // One after another, as AsyncTask.execute runs them, and counted.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            s_pendingTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    m_backgroundHold.await();
                    task.run();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    s_pendingTasks.decrementAndGet();
                }
            });
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
                descriptors.forEach(descriptor -> {
                    try {
                        m_openedFiles.add(Files.readSymbolicLink(descriptor).toString());
                    } catch (IOException ignored) {
                        // Closed meanwhile.
                    }
                });
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // As on a device, a player started without a sound reports an error, then completes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            m_players.add(shadow);
        });
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "billing"), m_billing);
    }

    protected MainActivity start(String qualifiers) {
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        m_activity = m_controller.get();
        settle();
        return m_activity;
    }

    /** Recreates the activity as a device does on a configuration change, such as rotation. */
    protected void recreate(String qualifiers) {
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        m_controller.recreate();
        m_activity = m_controller.get();
        settle();
    }

    /** Runs the main looper, 100 ms at a time, until it and the background tasks are idle. */
    protected static void settle() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (s_pendingTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    protected ActionBar bar() {
        return m_activity.getSupportActionBar();
    }

    protected List<String> tabs() {
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar().getTabCount(); i++) {
            tabs.add(bar().getTabAt(i).getText().toString());
        }
        return tabs;
    }

    /** The visible views under the root that match, in screen order. */
    protected static List<View> views(View root, Predicate<View> matches) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (matches.test(root)) {
                views.add(root);
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i), matches));
            }
        }
        return views;
    }

    /** The texts shown, in screen order. */
    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views(m_activity.findViewById(android.R.id.content), view -> view instanceof TextView)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    protected View find(String text) {
        List<View> found = views(m_activity.findViewById(android.R.id.content),
                view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text));
        if (found.isEmpty()) {
            throw new AssertionError("not on screen: " + text + " in " + texts());
        }
        return found.get(0);
    }

    /** The row or cell of a list or grid that shows the text. */
    protected View cell(String text) {
        View cell = find(text);
        while (!(cell.getParent() instanceof AdapterView)) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    protected void tap(String text) {
        View cell = cell(text);
        AdapterView<?> list = (AdapterView<?>) cell.getParent();
        int position = list.getPositionForView(cell);
        list.performItemClick(cell, position, list.getItemIdAtPosition(position));
        settle();
    }

    protected View actionButton(String text) {
        return cell(text).findViewById(R.id.actionIcon);
    }

    protected TextView detailText() {
        return (TextView) m_activity.findViewById(R.id.english_meaning);
    }

    /** Taps the n-th tappable token of the phrase detail's text. */
    protected void tapToken(int n) {
        TextView textView = detailText();
        Spanned text = (Spanned) textView.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        spans[n].onClick(textView);
        settle();
    }

    /** Opens the action bar's search and submits the query. */
    protected void search(String query) {
        m_activity.findViewById(R.id.action_search).performClick();
        settle();
        ((SearchView) views(m_activity.getWindow().getDecorView(), view -> view instanceof SearchView).get(0)).setQuery(query, true);
        settle();
    }

    protected void clickMenu(int id) {
        shadowOf(m_activity).clickMenuItem(id);
        settle();
    }
}
