/*
 * Browses the server's file system over its own socket, separate from the one the main screen
 * uses. onCreate takes the host from the launching intent, connects, then calls populateList. That
 * method asks for the working directory, the file count and the file names, in that fixed order,
 * and shows the names as a list. Clicking a name or the parent button sends one navigation command
 * and runs populateList again, so each view of a folder comes from a fresh round of requests.
 * onPause sends the close word and closes the socket and streams, and onResume connects again.
 */
package org.me.smremote;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  File select class for the QSmRemote android application.
 *  This class is responsible for traversing the file-system of the server and
 *  opening the selected file.
 */
public class FileListActivity extends ListActivity {

    String ip;                                          //stores the ip address of the host we want to connect to
    int port;                                           //the port to which we want to connect to
    /**
     * Last directory line read from the server; it is shown as the title and replaced on every
     * populateList.
     */
    String path;
    Socket mysocket;                                    //the socket of our connections
    BufferedReader receiver;                            //the reader that listens to the server
    PrintWriter sender;                                 //the writer that sends commands to the server
    /**
     * Names from the latest listing; they back the list adapter and are rebuilt on each refresh.
     */
    String [] files;
    ActionList actions = new ActionList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The keys hostIp and hostPort must match those that MainActivity.fileSelect puts into the
        // intent.
        ip = extras.getString("hostIp");
        port = extras.getInt("hostPort");

        setContentView(R.layout.fileselect);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // connect must finish before populateList, which writes to sender and reads from receiver
        // straight away.
        connect(ip,port);
        this.path = null;
        populateList();
    }

    public void onPause(){
        // onResume connects again and refreshes the list.
        disconnect();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Only a socket that onPause closed is opened again; onCreate opens the first one.
        if (mysocket != null && mysocket.isClosed()) {
            connect(ip,port);
            populateList();
        }
    }

    //returns to the main activity
    public void backToMainActivity(View v) {
        disconnect();
        finish();
    }

    //back to parent directory button listener
    public void goToParentDir(View v) {
        // The server changes its working folder, and the refreshed listing below shows where it
        // ended up.
        try {
            sender.println(actions.UP_ONE_LEVEL);
        } catch (NullPointerException ex) {
            Logger.getLogger(FileListActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
        populateList();
    }

    //requests filenames from server and creates a list
    public void populateList() {
        try
        {
            Log.d("populateList", "requesting path");
            // Each request is followed by reading exactly its reply before the next one is sent,
            // because all replies share one reader and are matched only by their order.
            sender.println(actions.REQ_DIR_PATH);
            this.path = receiver.readLine();                    //working directory
            Log.d("populateList", "path received "+this.path);
            setTitle(this.path);                                //display path on title bar


            this.files = null;                                   //delete previous list to save memory
            sender.println(actions.REQ_NU_OF_FILES);            //notify server to count files
            // The count line is parsed as a decimal integer and tells the loop how many name lines
            // follow; for example, "3" reads three lines.
            int numberOfFiles = Integer.parseInt( receiver.readLine());
            Log.d("populateList", "number of files in path " + numberOfFiles);
            List<String> names = new ArrayList<String>();       //list grows with each filename received
            sender.println(actions.SEND_ME_FILE_NAMES);
            // The loop stops early if the server closes the stream, so a short reply gives a
            // shorter list rather than null entries. A count of zero leaves an empty list.
            for(int i=0;i<numberOfFiles;i++)
            {
                String name = receiver.readLine();
                if (name == null)
                {
                    break;                                     //server closed the stream
                }
                names.add(name);                               //store the filenames into the list
            }
            files = names.toArray(new String[names.size()]);

            //prepare the list adapter and attach the list of filenames
            ListAdapter fileAdapter = new ArrayAdapter<String>(this, R.layout.list_item, files);
            setListAdapter(fileAdapter);
            ListView lv = getListView();
            lv.setTextFilterEnabled(true);

            //what to do when an item is clicked
            lv.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                        // The cast requires each row view built from list_item to be a TextView.
                        TextView item = (TextView) view;
                    try {
                        Log.d("onClick listview","Item clicked");
                        // The clicked name follows the append word with no separator, and the
                        // server then moves into that entry.
                        sender.println(actions.APPEND_PATH + item.getText().toString());
                    } catch (NullPointerException ex) {
                        Logger.getLogger(FileListActivity.class.getName()).log(Level.SEVERE, null, ex);
                    }
                
                    populateList();          //refill the list, display new files
                   
                

              }
        });
        }catch (IOException ex) {
            // A read failure ends the refresh before the new adapter is set, so the previous list
            // stays on screen. So does a missing connection, or a count line that is not a number.
            Logger.getLogger(FileListActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NullPointerException ex) {
            Logger.getLogger(FileListActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NumberFormatException ex) {
            Logger.getLogger(FileListActivity.class.getName()).log(Level.SEVERE, null, ex);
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
    public void connect(String hostIp, int hostPort){
        Log.d("CONNECT", "TRYING TO CONNECT");

        try {
            // A failed connect is only logged, which leaves sender and receiver as they were, null
            // on first use.
            mysocket = new Socket(hostIp, hostPort);
            // Auto-flush is on, so each println reaches the server at once.
            this.sender = new PrintWriter(mysocket.getOutputStream(), true);                //initializing the sending Printwriter
            this.receiver = new BufferedReader(new InputStreamReader(mysocket.getInputStream()));     //initializing the receiving inputReader
        } catch (UnknownHostException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch(NullPointerException ex){
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
            
        Log.d("\n\nFUNCTION", "Sender is ready\n\n");
       
    }

    /**
     * This function disconnects from the remote server
     */
    public void disconnect()
    {
        try {
                // The close word goes out first, while the writer is still open.
                sender.println(actions.CLOSE_CONNECTION);
                this.mysocket.close();
                this.sender.close();
                this.receiver.close();
        } catch (IOException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NullPointerException ex) {
            // No connection was opened.
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
