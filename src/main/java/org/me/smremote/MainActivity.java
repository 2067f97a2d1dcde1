/*
 * Main remote-control screen: it keeps one socket to the server, sends one command line for each
 * player button, and stores the server host and port in shared preferences. onResume loads those
 * settings and starts a background thread. Every 850 ms that thread pings the server and posts one
 * of two runnables to the UI thread to show the link state. onPause stops that thread and
 * disconnects. The connect button opens or closes the socket depending on isConnected, which only
 * the ping thread sets. The file-selection button hands the host and port to FileListActivity,
 * which opens a connection of its own.
 */
package org.me.smremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Main Activity class for the QSmRemote android application.
 *  Allows the user to connect to and send siple commands to a remote server
 *  running Smplayer.
 */
public class MainActivity extends Activity {
    /*########################################
     * Class variables
     * *****************************************/

    //constants
    static final int DIALOG_SERVER_SELECT = 0;
    static final int DIALOG_ABOUT = 1;
    /**
     * Name of the private preferences store that savePrefs writes and loadPrefs reads.
     */
    public static final String SERVER_PREFRENCES = "serverInfo";
    final String ABOUT_MSG = "SmRemote created by Alex Doe\n"+
            "Thanks to:\n" +
            "    -Smplayer project\n" +
            "    -Mplayer  project\n" +
            "    -GNU compiler collection\n" +
            "    -Qt frameword\n" +
            "    -Netbeans IDE\n" +
            "    -Google Android\n";


    String ip;                                      //stores the ip address of the host we want to connect to
    int port;                                       //the port to which we want to connect to
    Socket mysocket;                                //the socket of our connections
    BufferedReader receiver;                        //the reader that listens to the server
    PrintWriter sender;                             //the writer that sends commands to the server
    /**
     * Written only by the uiUpdate thread from the result of its last ping. It can therefore lag a
     * real connect or disconnect by up to one polling cycle.
     */
    boolean isConnected;
    ActionList actions = new ActionList();
    boolean restarted = false;

    //handler variables
    private Handler messageHandler = new Handler();
    /**
     * Set false in onResume and true in onPause. The polling loop checks it once per cycle, so the
     * thread ends about one sleep after onPause.
     */
    boolean threadStopFlag;
    uiUpdate updater;                               //the polling thread of the latest resume


    /*########################################
     * Function overides
     * *****************************************/
    /**
     * What to do on start of application
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("SmRemote v0.0.7");
        setContentView(R.layout.main);
        Log.i("function:onCreate", "Welcome to SmRemote");
        // Portrait is forced here, and FileListActivity forces it too.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * What to do on start of application (after 'onCreate')
     * or on resume (after 'onStop')
     */
    @Override
    public void onResume() {
        // Preferences are reloaded on every resume, so values saved from the dialog are used by
        // the next connect.
        loadPrefs();
        Log.i("function:onStart", "ip = " + ip + " port = " + port);
        threadStopFlag = false;
        Log.i("function:onStart", "Starting ui update");
        // A new thread is started on each resume. The previous one ends by itself at its next check,
        // once onPause has set the stop flag or this newer thread has replaced it.
        updater = new uiUpdate();
        updater.start();
        super.onResume();
    }

    /**
     * What to do on stop of application
     */
    @Override
    public void onPause() {
        Log.i("function:onStop", "Stopping application");
        threadStopFlag = true;
        //call cleanup functions
        try {
            // disconnect uses sender without checking it, so it throws NullPointerException when
            // no connection was opened; that case is ignored here. onResume does not reconnect, so
            // after any pause the user must press connect again.
            disconnect();
        } catch (NullPointerException ex) {
        }
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * What to do on pressing the hardware "Menu" button
     * @param menu is the settings menu for the user.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("function:onCreateOptionsMenu", "Menu button pressed. Inflating menu");
        MenuInflater inflater = getMenuInflater();
        // The menu resource supplies the set_server and about_menu items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.layout.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("function:onOptionsItemSelected", "Menu item selected");
        boolean ret = true;
        switch (item.getItemId()) {

            case R.id.set_server:
                // showDialog builds a dialog through onCreateDialog only the first time for an id
                // and reuses it afterwards.
                showDialog(DIALOG_SERVER_SELECT);
                break;

            case R.id.about_menu:
                showDialog(DIALOG_ABOUT);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_SERVER_SELECT:

                // The entry view is inflated once and captured by the OK listener, which reads
                // both fields from it when pressed.
                AlertDialog.Builder serverSelectDiag = new AlertDialog.Builder(this);
                Log.d("DIALOG", "Creating dialog");

                final LayoutInflater factory = LayoutInflater.from(this);
                final View serverEntry = factory.inflate(R.layout.dialog_setserver, null);
                serverSelectDiag.setTitle("Set Server Information");
                serverSelectDiag.setMessage("Give the information of the server you want to connect to");
                serverSelectDiag.setView(serverEntry);

                Log.d("DIALOG", "kinda created");

                //what to do if executing dialog finished successfully
                serverSelectDiag.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        //set the ip variable
                        Log.d("DIALOG", "Getting the host ip");
                        EditText hostIpField = (EditText) serverEntry.findViewById(R.id.dialogSetServerHostIp);
                        ip = hostIpField.getText().toString();

                        //set the port variable
                        EditText hostPortField = (EditText) serverEntry.findViewById(R.id.dialogSetServerHostPort);
                        // The port text is parsed as an integer. ip has already been assigned by
                        // this point, and both values are stored only if parsing succeeds.
                        try {
                            port = Integer.parseInt(hostPortField.getText().toString());
                        } catch (NumberFormatException ex) {
                            //alert
                            Toast alert = Toast.makeText(getApplicationContext(), "Invalid port", Toast.LENGTH_SHORT);
                            alert.show();
                            return;
                        }

                        // Saved values take effect on the next connect; a socket that is already
                        // open is left as it is.
                        savePrefs();
                    }

                });

                //what to do if dialog was cancelled
                serverSelectDiag.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialog = serverSelectDiag.create();


                break;

            case DIALOG_ABOUT:

                AlertDialog.Builder aboutDiag = new AlertDialog.Builder(this);
                aboutDiag.setTitle("SmRemote v0.0.7");
                aboutDiag.setMessage("This program was developed for the Smplayer project.\n\n" +
                        "Special thanks to the Crystal Project for the icons");
                aboutDiag.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }

                });
                dialog = aboutDiag.create();



                break;

            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /*########################################
     * Button code
     * *****************************************/
    /**
     * Connects to the application on the remote machine
     * if not already connected, else disconnects
     * @param v aka view for api consistency.
     */
    public void connect(View v) {

        // The choice follows the last ping result rather than whether a socket object exists.
        if (isConnected == false) {
            Log.d("Connect funct", "connect called");
            connect(ip, port);
        } else {
            Log.d("Connect funct", "disconnect called");
            try {
                // A second press before the next ping finds the link already closed.
                disconnect();
            } catch (NullPointerException ex) {
            }
        }

    }

    /*########################################
     * Connection methods
     * *****************************************/
    /**
     * This function allows us to connect to the server
     * @param hostIp is the ip to connect to
     * @param hostPort is the port to connect to
     */
    public void connect(String hostIp, int hostPort) {
        Log.d("CONNECT", "TRYING TO CONNECT");

        try {
            // A press before the next ping can find a socket still open; it is closed first.
            if (mysocket != null) {
                disconnect();
            }

            // The Socket constructor connects straight away and blocks the calling thread until it
            // connects or fails.
            mysocket = new Socket(hostIp, hostPort);                                       //opening the socket for data transfer
            // Auto-flush is on, so each println reaches the server without an explicit flush.
            sender = new PrintWriter(mysocket.getOutputStream(), true);                //initializing the sending Printwriter
            receiver = new BufferedReader(new InputStreamReader(mysocket.getInputStream()));     //initializing the receiving inputReader


        } catch (UnknownHostException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Could not resolve " + ip + " are you connected in the same LAN?", Toast.LENGTH_SHORT);
            alert.show();


        } catch (IOException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Input-Output error, is the QSmRemoteServer running on the remote machine?", Toast.LENGTH_SHORT);
            alert.show();
        } catch(NullPointerException ex){
            // On any failure the fields keep their previous values, and the status label changes
            // only when the ping thread next tries them.
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }

        Log.d("\n\nFUNCTION", "Sender is ready\n\n");
    }

    /**
     * This function disconnects from the remote server
     */
    public void disconnect() {
        // The close word is written before the socket is closed, while the writer still works.
        try {

            //call disconnect function from server app
            sender.println(actions.CLOSE_CONNECTION);

            //close the streams and dereference
            mysocket.close();
            sender.close();
            receiver.close();
            // Nulling the fields makes later button presses and pings throw NullPointerException.
            // Those callers catch it and show "Not connected" or the disconnected status.
            mysocket = null;
            sender = null;
            receiver = null;

        } catch (IOException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*########################################
     * Player control methods
     * *****************************************/
    /**
     * Sends a play or pause message to the server
     * @param v aka view for api consistency.
     */
    public void play_or_pause(View v) {

        try {
            // With no connection, sender is null and the NullPointerException becomes a short
            // toast. A write to a dropped socket does not throw here, because PrintWriter records
            // errors internally instead.
            sender.println(actions.PLAY_PAUSE);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }


    }

    /**
     * Sends a send stop message to the server
     * @param v aka view for api consistency.
     */
    public void stop(View v) {

        try {
            sender.println(actions.STOP);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void rewind10sec(View v) {
        try {
            // The seek handlers differ only in the word they send. The server acts on the word,
            // and no reply is read.
            sender.println(actions.BACK_10_SEC);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void rewind1min(View v) {
        try {
            sender.println(actions.BACK_1_MIN);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void rewind10min(View v) {
        try {
            sender.println(actions.BACK_10_MIN);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void forward10sec(View v) {
        try {
            sender.println(actions.FWD_10_SEC);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void forward1min(View v) {
        try {
            sender.println(actions.FWD_1_MIN);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void forward10min(View v) {
        try {
            sender.println(actions.FWD_10_MIN);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void reduceVol(View v) {
        try {
            // The volume, mute and fullscreen handlers follow the same pattern: one word per
            // press, with the same toast when sender is null.
            sender.println(actions.DEC_VOL);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void mute(View v) {
        try {
            sender.println(actions.MUTE);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void fullscreen(View v) {
        try {
            sender.println(actions.FULLSCREEN);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void increaseVol(View v) {
        try {
            sender.println(actions.INC_VOL);
        } catch (NullPointerException ex) {
            //alert
            Toast alert = Toast.makeText(getApplicationContext(), "Not connected to server", Toast.LENGTH_SHORT);
            alert.show();
        }
    }

    public void showServerInfo(View v) {
        // Shows the values held in memory, which come from preferences or the last dialog OK. They
        // are not necessarily those of the socket that is open.
        Toast msg = Toast.makeText(getApplicationContext(),
                "Host ip: " + this.ip + "\n" +
                "Host port: " + this.port,
                Toast.LENGTH_SHORT);
        msg.show();
    }

    /*
     * This function starts the file selection activity that allows the user
     * to choose a file to open.
     */
    public void fileSelect(View v) {
        // Starting this activity pauses the current one, whose onPause closes this screen's socket
        // before the file list opens its own. The extras keys match those FileListActivity reads.
        Intent fileSelectionSrvc = new Intent(this, FileListActivity.class);
        fileSelectionSrvc.putExtra("hostIp", ip);
        fileSelectionSrvc.putExtra("hostPort", port);
        startActivity(fileSelectionSrvc);
    }

    /*######################################
     * Shared user preferances methods
     *######################################*/
    /*
     * This function saves the user preferences for future use.
     */
    public void savePrefs() {

        SharedPreferences settings = getSharedPreferences(SERVER_PREFRENCES, MODE_PRIVATE);
        // commit writes the values synchronously, so they survive restarts; loadPrefs reads the
        // same keys, ip and port.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ip", this.ip);
        editor.putInt("port", this.port);

        //commit changes
        editor.commit();

    }

    public void loadPrefs() {
        SharedPreferences settings = getSharedPreferences(SERVER_PREFRENCES, MODE_PRIVATE);
        // With no saved entry, fixed defaults are used, so the first run has a host and port
        // before the dialog is ever opened.
        this.ip = settings.getString("ip", "192.168.1.60");
        this.port = settings.getInt("port", 8000);

    }

    /*######################################
     * Threadded gui updating
     *######################################*/
    private class uiUpdate extends Thread {

        @Override
        public void run() {

            // Each cycle sleeps 850 ms, sends ping, then blocks in readLine until a line arrives
            // or the stream fails. A slow server therefore stretches the cycle.
            while (threadStopFlag != true && updater == this) {
                Log.d("UPDATE", "Checking");
                try {
                    // An interrupt only cuts the sleep short, and the loop goes on.
                    sleep(850);
                } catch (InterruptedException ex) {
                }

                try {
                    //send the ping command
                    sender.println(actions.PING);

                    //read the response
                    String response = receiver.readLine();
                    // At end of stream readLine returns null, and calling equals on it throws
                    // NullPointerException, which is handled below as disconnected. Any line other
                    // than pong also counts as disconnected.
                    if (response.equals(actions.PONG) == true) {
                        // Views may only change on the UI thread, so label updates are posted
                        // through messageHandler; isConnected is set directly from this thread.
                        Log.d("UPDATE", "PONG ACCEPTED");
                        //server sent the pong reply
                        //display connection status as connected
                        messageHandler.post(setStatusConnected);

                        //set connection flag
                        isConnected = true;

                    } else {
                        //server didn't respond to ping
                        //display as disconnected
                        messageHandler.post(setStatusDisconnected);

                        //set connection flag
                        isConnected = false;

                    }
                } catch (IOException ex) {
                    //server didn't respond to ping
                    //display as disconnected
                    messageHandler.post(setStatusDisconnected);

                    //set connection flag
                    isConnected = false;
                }catch(NullPointerException ex){
                    //server didn't respond to ping
                    //display as disconnected
                    messageHandler.post(setStatusDisconnected);

                    //set connection flag
                    isConnected = false;
                }
            }
        }
    }

    //to be used by uiUpdate thread
    final Runnable setStatusDisconnected = new Runnable() {

        // This also disables the file-selection button, so the file list can only be opened after
        // a ping has succeeded.
        public void run() {
            Button cs = (Button) findViewById(R.id.connectionStatus);
            cs.setText("Not Connected");
            cs.setTextColor(Color.RED);
            ((Button) findViewById(R.id.toggleconnect)).setText("Connect");
            ((Button) findViewById(R.id.fileselection)).setEnabled(false);
        }
    };
    //to be used by uiUpdate thread
    final Runnable setStatusConnected = new Runnable() {

        // The toggle button's label tells the user which way connect(View) will act on the next
        // press: here it disconnects.
        public void run() {
            Button cs = (Button) findViewById(R.id.connectionStatus);
            cs.setText("Connected");
            // Dark green text marks the connected state, in contrast to the red used when
            // disconnected.
            cs.setTextColor(Color.rgb(0, 100, 0));
            ((Button) findViewById(R.id.toggleconnect)).setText("Disconnect");
            ((Button) findViewById(R.id.fileselection)).setEnabled(true);
        }
    };
}
