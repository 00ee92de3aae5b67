/*
 * Shows one list dialog per folder and walks the folder tree by reopening itself, starting from
 * the external storage directory held in m_dir. chooseFile_or_Dir builds parallel lists of files
 * and labels and shows them. A tap on a folder changes m_dir and calls chooseFile_or_Dir again, so
 * each level is a fresh dialog. The final path goes through chosen, which calls the listener, then
 * hands the path and its last name part to the caller screen's static fields and posts a message
 * to that screen's handler. Any mode other than "FileOpen" treats a tapped file as a name to save
 * under.
 */
package com.dralarel.dl_series;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and files of a folder, starting in external storage. "FileOpen" picks a file;
 * "FileSave" takes a name for the current folder. The choice goes to the listener, then to the
 * screen that the caller names ("chart" or "setup") as its message 16.
 */
public class SimpleFileDialog {
    /**
     * Receives the full chosen path before the caller screen's fields are set.
     */
    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * In "FileSave" mode this fills the name box; a tapped file overwrites it, so the reopened
     * dialog offers that name.
     */
    public String Default_File_Name = "";
    private final Context m_context;
    private final String m_mode, m_caller;
    private final SimpleFileDialogListener m_listener;
    private File m_dir = Environment.getExternalStorageDirectory();

    public SimpleFileDialog(Context context, String mode, String caller, SimpleFileDialogListener listener) {
        m_context = context;
        m_mode = mode;
        m_caller = caller;
        m_listener = listener;
    }

    public void chooseFile_or_Dir() {
        final List<File> entries = new ArrayList<File>();
        final List<String> names = new ArrayList<String>();
        // The first entry goes up one level; at the root, where getParentFile gives null, it
        // reopens the same folder. entries and names stay index-aligned, so the dialog's which
        // picks the matching File.
        entries.add(m_dir.getParentFile() != null ? m_dir.getParentFile() : m_dir);
        names.add("../");
        // listFiles gives null when the folder cannot be read, which leaves only the "../" entry.
        File[] files = m_dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }

        final EditText nameText = new EditText(m_context);
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setTitle(m_dir.getPath());
        builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File picked = entries.get(which);
                if (picked.isDirectory()) {
                    m_dir = picked;
                } else if (m_mode.equals("FileOpen")) {
                    chosen(picked.getPath());
                    return;
                } else {
                    Default_File_Name = picked.getName();
                }
                chooseFile_or_Dir();
            }
        });
        if (m_mode.equals("FileSave")) {
            nameText.setText(Default_File_Name);
            builder.setView(nameText);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Joins folder and typed text with "/", so a text such as "a/b" names a file
                    // in a subfolder; nothing here checks the text.
                    chosen(m_dir.getPath() + "/" + nameText.getText().toString());
                }
            });
        }
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void chosen(String path) {
        m_listener.onChosenDir(path);
        // The last name part only, so a path "/x/old.dlb" gives "old.dlb".
        String shortName = new File(path).getName();
        // A caller other than "chart" or "setup" gets only the listener call.
        if (m_caller.equals("chart")) {
            chart.cOpenFileName = path;
            chart.cOpenShortName = shortName;
            chart.chart_handle.sendEmptyMessage(chart.cSelect_File_Done);
        } else if (m_caller.equals("setup")) {
            setup.OpenFileName = path;
            setup.OpenShortName = shortName;
            setup.setup_handle.sendEmptyMessage(setup.Select_File_Done);
        }
    }
}
