/*
 * Robolectric tests that drive MainActivity and FileListActivity against a StandInServer child
 * process serving a temporary media folder, checking both what the screens show and the lines the
 * server prints. Each test gets a fresh server and folder from startServer and sees them torn down
 * in stop. openMain commits the host and port to shared preferences before the activity is built,
 * so the activity reads them while it is being set up. The ping thread is a real thread, so
 * waitFor sleeps and drains the main looper until its posted updates land. expect only reads
 * forward through the server's output, so checks must follow the order the server prints in.
 */
package org.me.smremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * What the app does, run from MainActivity against the stand-in server on this machine. The server
 * address is always set to 127.0.0.1 and the stand-in's port before anything connects.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /**
     * TemporaryFolder gives each test its own directory, removed after the test, so one test's
     * files never show up in another test's listing.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File media;                                             //the folder the stand-in serves
    StandInServer server;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void startServer() throws IOException {
        media = temp.newFolder("media");
        // The constructor blocks until the server prints its first line, so server.port is valid
        // once this returns.
        server = new StandInServer(media);
    }

    @After
    public void stop() {
        // controller is null when a test hands off to the file list and clears it, so that screen
        // is not paused twice.
        if (controller != null) {
            controller.pause();                                 //ends the ping thread
        }
        // close destroys the child process and joins its exit, so no server outlives the test.
        server.close();
    }

    /** Saves the server address as the Set server dialog does, then opens the main screen. */
    void openMain(String ip, int port) {
        // A null ip skips the write, leaving preferences empty so the built-in defaults are what
        // the activity loads.
        if (ip != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SERVER_PREFRENCES,
                    Context.MODE_PRIVATE).edit().putString("ip", ip).putInt("port", port).commit();
        }
        // setup runs the activity through create, start and resume, so the preferences must
        // already be committed here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * Runs the tasks queued on the main looper that are due now, such as UI updates posted from
     * other threads.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the ping thread and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds, idling after each sleep so work posted
        // by the ping thread reaches the views.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        // A condition still false after the last round fails the test here instead of letting
        // later asserts fail confusingly.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; Buttons
     * are TextViews, so labelled buttons match too; returns null when nothing matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void click(int id) {
        main.findViewById(id).performClick();
        // Idling after the click makes any toast, dialog or view change it posts visible to the
        // next assert.
        idle();
    }

    Button button(int id) {
        return (Button) main.findViewById(id);
    }

    /** Presses connect and waits for the ping thread to see the link. */
    void connect() throws InterruptedException {
        click(R.id.toggleconnect);
        // isConnected is set from the ping thread, not by the click, so it has to be polled.
        waitFor(() -> main.isConnected);
    }

    @Test
    public void mainScreenOpensWithItsViewsAndMenu() {
        openMain("127.0.0.1", server.port);
        assertEquals("SmRemote v0.0.7", main.getTitle().toString());
        for (int id : new int[] {R.id.connectionStatus, R.id.toggleconnect, R.id.fileselection,
                R.id.servInfo, R.id.play_pause, R.id.stop, R.id.bwd, R.id.bwd1min, R.id.bwd10min,
                R.id.fwd, R.id.fwd1min, R.id.fwd10min, R.id.increaseVol, R.id.reduceVol, R.id.mute,
                R.id.fullsceen}) {
            assertTrue(button(id).isShown());
        }
        assertEquals("Connect", button(R.id.toggleconnect).getText().toString());

        // the menu key opens the options panel with both items
        View decor = main.getWindow().getDecorView();
        // A full key press, down then up, is sent to the decor view.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        // The options panel is added as a window of its own; the last view the shadow window
        // manager holds is taken to be it.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        View panel = windows.get(windows.size() - 1);
        assertNotNull(withText(panel, "Set server"));
        assertNotNull(withText(panel, "About"));
    }

    @Test
    public void setServerDialogSavesOnOkAndResumeLoadsIt() {
        openMain(null, 0);
        assertEquals("192.168.1.60", main.ip);                 //defaults when nothing is saved
        assertEquals(8000, main.port);

        shadowOf(main).clickMenuItem(R.id.set_server);
        // The later menu clicks keep using this reference, so they rely on the activity showing
        // the same dialog object again.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialogSetServerHostIp)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.dialogSetServerHostPort)).setText("" + server.port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Reads the preferences by their literal name, pinning the file the dialog writes to.
        SharedPreferences saved = main.getSharedPreferences("serverInfo", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", saved.getString("ip", null));
        assertEquals(server.port, saved.getInt("port", 0));

        shadowOf(main).clickMenuItem(R.id.set_server);
        ((EditText) dialog.findViewById(R.id.dialogSetServerHostIp)).setText("127.0.0.2");
        ((EditText) dialog.findViewById(R.id.dialogSetServerHostPort)).setText("1");
        // The negative button must leave the saved values from the first round untouched.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("127.0.0.1", saved.getString("ip", null));
        assertEquals(server.port, saved.getInt("port", 0));

        shadowOf(main).clickMenuItem(R.id.set_server);              //an empty port stores nothing
        ((EditText) dialog.findViewById(R.id.dialogSetServerHostPort)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Invalid port", ShadowToast.getTextOfLatestToast());
        assertEquals(server.port, saved.getInt("port", 0));

        // The old activity is paused first to end its ping thread; a freshly built activity then
        // shows the values were persisted and loaded again.
        controller.pause();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("127.0.0.1", controller.get().ip);
        assertEquals(server.port, controller.get().port);
    }

    @Test
    public void serverInfoShowsHostAndPort() {
        openMain("127.0.0.1", server.port);
        click(R.id.servInfo);
        // Host and port come on two lines joined by a newline.
        assertEquals("Host ip: 127.0.0.1\nHost port: " + server.port, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectToggleOpensAndClosesTheLink() throws InterruptedException {
        openMain("127.0.0.1", server.port);
        connect();
        // Only a prefix is matched; the client's port that follows is unknown in advance.
        server.expect("connection from /127.0.0.1");
        click(R.id.toggleconnect);
        click(R.id.toggleconnect);                          //before the next ping: already closed
        server.expect("connection closed");
    }

    @Test
    public void linkStatusFollowsThePing() throws InterruptedException {
        openMain("127.0.0.1", server.port);
        Button status = button(R.id.connectionStatus);
        connect();
        waitFor(() -> status.getText().toString().equals("Connected"));
        // Dark green, rgb(0, 100, 0), marks a live link; red marks a lost one below.
        assertEquals(Color.rgb(0, 100, 0), status.getCurrentTextColor());
        assertEquals("Disconnect", button(R.id.toggleconnect).getText().toString());
        assertTrue(button(R.id.fileselection).isEnabled());

        click(R.id.toggleconnect);
        waitFor(() -> status.getText().toString().equals("Not Connected"));
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals("Connect", button(R.id.toggleconnect).getText().toString());
        assertFalse(button(R.id.fileselection).isEnabled());
    }

    @Test
    public void playerButtonsSendTheirWords() throws InterruptedException {
        openMain("127.0.0.1", server.port);
        // Button i sends word i; since expect only moves forward, the server must print the words
        // in the order they were clicked.
        click(R.id.toggleconnect);
        int[] buttons = {R.id.play_pause, R.id.stop, R.id.bwd, R.id.bwd1min, R.id.bwd10min, R.id.fwd,
                R.id.fwd1min, R.id.fwd10min, R.id.increaseVol, R.id.reduceVol, R.id.mute, R.id.fullsceen};
        String[] words = {"play_or_pause", "stop", "rewind1", "rewind2", "rewind3", "forward1",
                "forward2", "forward3", "increase_volume", "decrease_volume", "mute", "fullscreen"};
        for (int id : buttons) {
            click(id);
        }
        for (String word : words) {
            server.expect("player: " + word);
        }
    }

    @Test
    public void aboutDialogShows() {
        openMain("127.0.0.1", server.port);
        shadowOf(main).clickMenuItem(R.id.about_menu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SmRemote v0.0.7", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Casts every adapter item to String, so the list adapter is assumed to hold plain names.
     */
    String[] entries(FileListActivity list) {
        ListAdapter adapter = list.getListView().getAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) adapter.getItem(i);
        }
        return names;
    }

    void tap(FileListActivity list, String name) {
        ListView view = list.getListView();
        int position = Arrays.asList(entries(list)).indexOf(name);
        // performItemClick needs a row view, so getView builds one for the position; the position
        // doubles as the row id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        idle();
    }

    @Test
    public void fileListBrowsesTheServersFolders() throws Exception {
        // The folder is made first so the file inside it can be created.
        new File(media, "sub").mkdir();
        new File(media, "movie.avi").createNewFile();
        new File(media, "sub/clip.mkv").createNewFile();
        openMain("127.0.0.1", server.port);
        connect();
        waitFor(() -> button(R.id.fileselection).isEnabled());
        click(R.id.fileselection);
        // Robolectric records the started intent without launching it, so the test builds
        // FileListActivity itself from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller.pause();                                     //the file list covers the main screen
        controller = null;
        ActivityController<FileListActivity> listController =
                Robolectric.buildActivity(FileListActivity.class, intent).setup();
        listController.pause().resume();                        //a pause closes the socket
        FileListActivity list = listController.get();

        // The server canonicalises its folder at startup, so the title is compared with the
        // canonical path.
        String root = media.getCanonicalPath();
        assertEquals(root, list.getTitle().toString());
        // The server sorts names with Arrays.sort, giving lexical order, files and folders mixed.
        assertArrayEquals(new String[] {"movie.avi", "sub"}, entries(list));

        tap(list, "sub");
        assertEquals(root + "/sub", list.getTitle().toString());
        assertArrayEquals(new String[] {"clip.mkv"}, entries(list));

        tap(list, "clip.mkv");
        // Tapping a file makes the server print an open line with the full path of the entry.
        server.expect("player: open " + root + "/sub/clip.mkv");

        withText(list.getWindow().getDecorView(), "Parent folder").performClick();
        assertEquals(root, list.getTitle().toString());

        withText(list.getWindow().getDecorView(), "Back").performClick();
        assertTrue(list.isFinishing());
        // Back sends the close word, which the server reports with this line.
        server.expect("connection closed");
    }

    @Test
    public void failuresWithNothingListening() throws IOException {
        int closedPort;
        // Binding port 0 and closing at once yields a port that has just been free and has no
        // listener.
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        openMain("127.0.0.1", closedPort);
        // Before any connection a player button only shows a toast.
        click(R.id.play_pause);
        assertEquals("Not connected to server", ShadowToast.getTextOfLatestToast());
        click(R.id.toggleconnect);
        assertEquals("Input-Output error, is the QSmRemoteServer running on the remote machine?",
                ShadowToast.getTextOfLatestToast());

        // the file list opens empty, and its buttons and a pause do nothing
        Intent intent = new Intent(main, FileListActivity.class)
                .putExtra("hostIp", "127.0.0.1").putExtra("hostPort", closedPort);
        // With nothing listening, setup and pause must complete without throwing.
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class, intent).setup().pause().get();
        withText(list.getWindow().getDecorView(), "Parent folder").performClick();
        withText(list.getWindow().getDecorView(), "Back").performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void emptyFolderAndAClosedStreamGiveAnEmptyList() throws IOException {
        // The file list is opened directly, with the host and port carried as intent extras,
        // without the main screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class)
                .putExtra("hostIp", "127.0.0.1").putExtra("hostPort", server.port);
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        assertEquals(media.getCanonicalPath(), list.getTitle().toString());
        // The media folder is empty here, so the count line reads zero.
        assertEquals(0, list.getListView().getAdapter().getCount());

        server.close();                                         //no count line comes
        withText(list.getWindow().getDecorView(), "Parent folder").performClick();
        // Once the server is gone, refreshing leaves the list empty instead of failing.
        assertEquals(0, list.getListView().getAdapter().getCount());
    }
}
