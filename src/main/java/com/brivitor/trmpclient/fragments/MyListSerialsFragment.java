/*
 * Shows the signed-in user's serials as an expandable list with five fixed sections, and lets the
 * user move a serial between sections, remove it, or edit its note. onCreateView fills the
 * sections from cached data and wires the click, long-click and scroll listeners; when the user is
 * not authorized it hides the list behind a clickable status text, and requestAuth brings the list
 * back through a callback. Each move or removal is sent to the server through TorampUtils, then
 * applied to the in-memory sections and to DBHelper. Notes are edited in a dialog and saved by
 * SaveNote, which writes the database, posts to the site in doInBackground and toasts the outcome.
 */
package com.brivitor.trmpclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.MySerialsListAdapter;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.MySerialItem;
import com.brivitor.trmpclient.objects.MySerialsList;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.Analytics;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.ShareHelper;
import com.brivitor.trmpclient.utils.TorampUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.madpixels.dataloader.DataLoader;

import java.util.ArrayList;

public class MyListSerialsFragment extends Fragment {

    private Toolbar toolbar;
    private BottomNavigationView bm;

    private TextView tvStatus;
    private MySerialsListAdapter mAdapter;
    private ExpandableListView mListView;
    /**
     * Holds the five sections in a fixed order: index 0 watching, 1 completed, 2 on hold, 3
     * dropped, 4 plan to. showPopupMenu and getListByType both depend on these indices.
     */
    private ArrayList<MySerialsList> list = new ArrayList<>();
    private MyToast mToast;

    /**
     * Set from the container in onCreateView, so it is null until the view has been created.
     */
    private Context mCtx;

    /**
     * Group and child positions index straight into list, the same objects the adapter was built
     * from, so both must stay in step.
     */
    private final ExpandableListView.OnChildClickListener onChildItemClick = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            MySerialItem item = list.get(groupPosition).mSerials.get(childPosition);

            MainActivity.showSerialSingleActivity(
                    mCtx, item.getId(), item.mTitle, " "
            );

            return false;
        }
    };

    /**
     * Handed to the adapter as well as to tvStatus. A popup button's tag must hold the
     * MySerialItem of its row, because the handler casts it without a check.
     */
    public final View.OnClickListener onClick = view -> {
        switch (view.getId()) {

            case R.id.tvStatus:
                requestAuth();
                break;

            case R.id.button_popup:
                final MySerialItem item = (MySerialItem) view.getTag();
                // The popup opens in a runnable queued on the view, after the current click has
                // finished being handled.
                view.post(() -> {
                    showPopupMenu(view, item);
                });
                break;
        }
    };

    /**
     * The server's answer to a status change arrives in msg.obj and is shown with showOnUiThread,
     * so this callback does not need to run on the main thread.
     */
    private final Callback mCallbackChangeStatus = new Callback() {
        @Override
        public void onResult(Message msg) {
            mToast.showOnUiThread(msg.obj, false);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Depends on a non-null container to get the context and to build the toast helper.
        mCtx = container.getContext();
        mToast = new MyToast(mCtx);

        View view = inflater.inflate(R.layout.fragment_my_serials, container, false);

        toolbar = view.findViewById(R.id.toolbar_float);
        toolbar.setTitle(R.string.title_sectionMySerials);
        setToolbarMenu();

        mListView = view.findViewById(R.id.expandableListMySerials);

        tvStatus = view.findViewById(R.id.tvStatus);

        // list is a field that outlives the view, so it is cleared first; otherwise each view
        // recreation would add five more sections.
        list.clear();
        list.add(new MySerialsList("Смотрю", "watching"));
        list.add(new MySerialsList("Посмотрел", "completed"));
        list.add(new MySerialsList("Временно не смотрю", "on_hold"));
        list.add(new MySerialsList("Бросил смотреть", "dropped"));
        list.add(new MySerialsList("Планирую смотреть", "plan_to"));

        // Each section loads its cached series before the adapter is attached, so the list appears
        // filled without waiting for a request.
        for (MySerialsList section : list)
            section.setCachedSeries();

        mAdapter = new MySerialsListAdapter(mCtx, list, onClick);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(onChildItemClick);


        tvStatus.setOnClickListener(onClick);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is a packed position. Only child rows open the popup; for a group row the
                // handler returns false and the default long-click behaviour stays.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    MySerialItem childItem = mAdapter.getChild(groupPosition, childPosition);
                    showPopupMenu(view, childItem);
                    return true;
                }
                return false;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds the first visible row from the previous callback. When the index grows, the
            // bottom navigation is hidden, for example 3 to 5; when it shrinks it is shown again;
            // when it is equal nothing changes.
            private int mLastFirstVisibleItem;

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // bm is assigned in onViewCreated, which runs after onCreateView returns and
                // before the list can scroll.
                if (mLastFirstVisibleItem < firstVisibleItem)
                    bm.setVisibility(View.GONE);

                if (mLastFirstVisibleItem > firstVisibleItem)
                    bm.setVisibility(View.VISIBLE);

                mLastFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) { }
        });

        // When the user is not authorized, the status text replaces the list and, through onClick,
        // starts requestAuth.
        if(MainActivity.isAutorized()) {
            tvStatus.setVisibility(View.INVISIBLE);
        } else{
            mListView.setVisibility(View.INVISIBLE);
            tvStatus.setText( getString(R.string.title_mylist_not_available) + "\n"
                    + getString(R.string.title_need_account));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bottom navigation belongs to the activity's window, not to this fragment's layout,
        // so it is looked up there.
        bm = getActivity().getWindow().findViewById(R.id.bottom_navig);
        bm.setVisibility(View.VISIBLE);
    }

    /**
     * Item ids are 2 for login, 3 for share and 4 for activity, and updateToolbarMenu finds the
     * items by these ids. Here share always starts hidden; only updateToolbarMenu can show it, and
     * it runs after a successful login.
     */
    private void setToolbarMenu() {
        toolbar.getMenu().add(Menu.NONE, 2, 0, "Вход")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        toolbar.getMenu().add(Menu.NONE, 4, 0, "Моя активность")
                .setIcon(R.drawable.outline_fact_check_white_24)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        toolbar.getMenu().add(Menu.NONE, 3, 0, "Поделиться списком с друзьями")
                .setIcon(R.drawable.ic_action_share_ma)
                .setVisible(false);

        if(MainActivity.isAutorized()) {
            toolbar.getMenu().findItem(2).setVisible(false);
        } else{
            toolbar.getMenu().findItem(4).setVisible(false);
        }

        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 2:
                    requestAuth();
                    break;

                case 3:
                    // A uid of "0", the default when none is stored, counts as having no account,
                    // so only the toast is shown.
                    String uid = Sets.getString("c_uid", "0");
                    if (MainActivity.isAutorized() && !uid.equals("0")) {
                        new ShareHelper(mCtx).shareMyList(uid);
                    } else mToast.fast(R.string.requare_auth);
                    break;

                case 4:
                    MainActivity.getInstance().selectSection(R.id.itemSectionUserAcitivty);
                    break;
            }
            return false;
        });
    }

    /**
     * Called after a successful login. Unlike setToolbarMenu, it also shows the share item.
     */
    private void updateToolbarMenu() {
        toolbar.getMenu().findItem(2).setVisible(!MainActivity.isAutorized());
        toolbar.getMenu().findItem(3).setVisible(MainActivity.isAutorized());
        toolbar.getMenu().findItem(4).setVisible(MainActivity.isAutorized());
    }

    /**
     * Menu ids 0 to 4 move the serial to a section, 5 removes it and 6 edits its note. Id 4 means
     * completed even though that section sits at index 1. The adapter stays locked while the popup
     * is open and is unlocked in the dismiss listener.
     */
    private void showPopupMenu(View v, MySerialItem serial) {
        PopupMenu popup = new PopupMenu(mCtx, v);

        mAdapter.lock();

        if(serial.getNote().isEmpty())
            popup.getMenu().add(Menu.NONE, 6, 0, "Добавить заметку");
        else
            popup.getMenu().add(Menu.NONE, 6, 0, "Править заметку");

        popup.getMenu().add(ActUtils.createPopupTitleItem(getContext(), "Переместить в"))
                .setEnabled(false);

        //check current serial section and add other to list
        if(!(serial.mType == MySerialItem.Section.WATCHING))
            popup.getMenu().add(Menu.NONE, 0, 0, "Смотрю");

        if(!(serial.mType == MySerialItem.Section.PLAN_TO))
            popup.getMenu().add(Menu.NONE, 1, 0, "Планирую посмотреть");

        if (!(serial.mType == MySerialItem.Section.ON_HOLD))
            popup.getMenu().add(Menu.NONE, 2, 0, "Временно не смотрю");

        if (!(serial.mType == MySerialItem.Section.DROPPED))
            popup.getMenu().add(Menu.NONE, 3, 0, "Бросил смотреть");

        // The completed option appears only when the serial is not already completed and its
        // mStatus contains "закрыт".
        if (!(serial.mType == MySerialItem.Section.COMPLETED))
            if(serial.mStatus.contains("закрыт"))
                popup.getMenu().add(Menu.NONE, 4, 0, "Завершил смотреть");

        if (serial.isMySerial())
            popup.getMenu().add(Menu.NONE, 5, 0, "Удалить из списка");

        popup.setOnDismissListener(popupMenu -> {
            mAdapter.unlock();
        });

        popup.setOnMenuItemClickListener(item -> {

            // The current section is resolved from the serial's type before the switch, so it
            // still points at the section the serial is being removed from.
            MySerialsList currList = getListByType(serial.mType);
            MySerialsList newList = null;

            MySerialItem.Section newType = null;
            String newStatus = "";

            // Example: choosing id 1 on a watching serial sets newList to list.get(4), status
            // "want_to_see" and type PLAN_TO. The serial is then removed from list 0, added to
            // list 4, and recorded in the database as "plan_to".
            switch (item.getItemId()) {
                case 0:
                    newList = list.get(0);
                    newStatus = "watching";
                    newType = MySerialItem.Section.WATCHING;
                    break;

                case 1:
                    newList = list.get(4);
                    newStatus = "want_to_see";
                    newType = MySerialItem.Section.PLAN_TO;
                    break;

                case 2:
                    newList = list.get(2);
                    newStatus = "on_hold";
                    newType = MySerialItem.Section.ON_HOLD;
                    break;

                case 3:
                    newList = list.get(3);
                    newStatus = "dropped";
                    newType = MySerialItem.Section.DROPPED;
                    break;

                case 4:
                    newList = list.get(1);
                    newStatus = "completed";
                    newType = MySerialItem.Section.COMPLETED;
                    break;

                case 5:
                    newStatus = "no_status";
                    break;

                case 6:
                    showNoteDialog(serial);
                    // Editing a note returns here, before any status request is built.
                    return false;
            }

            // A minimal Serial carrying only the title and id is enough for the status request.
            Serial ser = new Serial(serial.mTitle, "", "");
                ser.setId(serial.getId());

            // The server request is sent before the local lists change, and it is sent even when
            // currList is not found.
            new TorampUtils(mCtx).setWatchSerialStatus(ser, newStatus, mCallbackChangeStatus);

            // If the section is unknown, the server has already been updated, but the local lists
            // and database are left as they are.
            if (currList == null) return false;

            try {
                // ArrayList.remove(Object) finds the item by equals, and here it is the same
                // instance the popup was opened for.
                currList.mSerials.remove(serial);

                DBHelper db = DBHelper.getInstance();
                //remove / update
                if (item.getItemId() == 5) {
                    db.removeFromMySerials(serial.getId());
                    mAdapter.notifyDataSetChanged();
                } else {
                    serial.setType(newType.name());

                    newList.mSerials.add(serial);
                    mAdapter.notifyDataSetChanged();

                    // The enum name is lowercased, so ON_HOLD becomes "on_hold", which matches the
                    // section keys used when list is built.
                    db.moveFromMyList(serial.getId(), newType.name().toLowerCase());
                }
            } catch (Exception ex) {
                mToast.showOnUiThread("nullPointerException", false);
            }

            return false;
        });
        popup.show();
    }

    /**
     * Only a result with arg1 equal to 1 changes the UI, and it does so on the UI thread. Any
     * other result leaves the list hidden and the toolbar unchanged.
     */
    void requestAuth() {
        Callback authCallback = new Callback() {
            @Override
            public void onResult(Message msg) {
                if(msg.arg1 == 1) {
                    getActivity().runOnUiThread(() -> {
                        updateToolbarMenu();
                        tvStatus.setVisibility(View.INVISIBLE);
                        mListView.setVisibility(View.VISIBLE);
                    });
                }
            }
        };

        new TorampAuth(mCtx, authCallback).requareAuth();
    }

    /**
     * Refreshes the adapter after the note changes, so the row shows the new note.
     */
    private void showNoteDialog(MySerialItem serial){
        showNoteDialog(serial, getActivity(), new Callback() {
            @Override
            public void onResult(Message msg) {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Static so other screens can reuse it with their own context and callback. On save, the
     * item's note is set in memory, then the callback runs, then SaveNote starts.
     */
    public static void showNoteDialog(MySerialItem serial, Context c, Callback onChangeCallback) {
        final View dialogLayout = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_serial_note, null);
        ((TextView)dialogLayout.findViewById(R.id.tvSerialTitle)).setText(serial.mTitle);

        final EditText edit = dialogLayout.findViewById(R.id.editNoteText);
        final TextView tvLen = dialogLayout.findViewById(R.id.tvLength);
        final ImageView btnClear = dialogLayout.findViewById(R.id.button_clear);
        edit.setText(serial.getNote());
        // The counter shows the note's character count and is kept current by afterTextChanged.
        tvLen.setText("(" + serial.getNote().length() + ")");

        if (serial.getNote().isEmpty()) { btnClear.setVisibility(View.INVISIBLE); }

        final MyToast mToast = new MyToast(c);

        new AlertDialog.Builder(c)
                .setView(dialogLayout)
                .setTitle("Заметка")
                .setNegativeButton("Закрыть",null)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String currTxt = edit.getText().toString();
                        serial.setNote(currTxt);
                        onChangeCallback.onResult();
                        new SaveNote(c, serial.getId(), currTxt).execute();
                    }
                })
                .show()
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK
                        && edit.getText().length() > 0;
            }
        });
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                tvLen.setText("(" + s.toString().length() + ")");
                if (s.toString().isEmpty()) btnClear.setVisibility(View.INVISIBLE);
                else btnClear.setVisibility(View.VISIBLE);
            }
        });
        // A short tap only shows a hint; clearing the text takes a long press, which keeps
        // accidental taps from erasing the note.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToast.fast("Длинный тап - очистить текст");
            }
        });
        btnClear.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                edit.getText().clear();
                return true;
            }
        });
    }

    /**
     * Returns the section at the index that matches the fixed order of list, or null for any other
     * type.
     */
    private MySerialsList getListByType(MySerialItem.Section type){
        if(type ==  MySerialItem.Section.WATCHING)
            return list.get(0);

        else if(type ==  MySerialItem.Section.COMPLETED)
            return list.get(1);

        else if(type ==  MySerialItem.Section.ON_HOLD)
            return list.get(2);

        else if(type ==  MySerialItem.Section.DROPPED)
            return list.get(3);

        else if(type ==  MySerialItem.Section.PLAN_TO)
            return list.get(4);

        return null;
    }

    /**
     * Created with the item's id and note text. doInBackground writes the local database first and
     * then posts the note; isOk is true only for HTTP 200, and postExecute reports the outcome in
     * a toast.
     */
    private static class SaveNote extends DataLoader {
        String pSerialId;
        String noteText;
        boolean isOk = false;
        Context ctx;

        SaveNote(Context ctx, String pSerialId, String noteText) {
            this.pSerialId = pSerialId;
            this.noteText = noteText;
            this.ctx = ctx;
        }
        public void doInBackground() {
            DBHelper.getInstance().updateNote(pSerialId, noteText);

            Parser p = new Parser();
            p.setUseXCSRFTOKEN();

            p.postRequest(Parser.host() + "/script/user/show/user_note.php",
                    "id=" + pSerialId,
                    "text=" + noteText
            );
            // The local database has already been updated, so the note stays saved locally even
            // when the post fails.
            isOk = (p.mStatusCode == 200);

            Analytics.sendAction("Action", "saveNote => ", "" + isOk);
        }

        @Override
        public void postExecute() {
            MyToast toast = new MyToast(ctx);
            toast.show(isOk ? "Заметка сохранена" : "При сохранении заметки произошла ошибка!", false);
        }
    }
}
