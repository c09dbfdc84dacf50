/*
 * Shows the conditions from one cursor that stays open from onCreate to onDestroy. The conditions
 * list is a lazily built copy of that cursor, used to turn a row position into a Condition.
 * onResume clears the copy and requeries, so changes from the editor appear. To delete, a long
 * press stores the row's id in pendingDelete and asks for confirmation. The confirmation deletes
 * the row, and the OK of the following notice refreshes the list through
 * ConditionRefreshClickListener.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.twiple.android.quake.R;

/**
 * 通知条件の一覧。A row opens its condition in the editor, a long press asks to delete it.
 */
public class PrefsConditionActivity extends ListActivity
        implements AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    private ConditionRepository repository;
    /**
     * This is package-visible for the helper listeners and adapter in this package. It is closed
     * only in onDestroy.
     */
    Cursor cursor;
    /** The conditions of the rows, read from the cursor when first needed. */
    final ArrayList conditions = new ArrayList();
    /**
     * This stays -1 until a long press. The confirm handler deletes whatever id is stored here.
     */
    private int pendingDelete = -1;

    private Condition getConditionAt(int position) {
        // The copy is made only while it is empty, so any code that changes the table must clear
        // it first. A position indexes the copy, which matches the list rows only while the
        // cursor's order is unchanged since the copy was made.
        if (conditions.isEmpty()) {
            // The loop leaves the cursor past its last row; the adapter repositions it for its own
            // reads.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Condition c = new Condition();
                c.loadFromCursor(cursor);
                conditions.add(c);
            }
        }
        return (Condition) conditions.get(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_condition_list);
        repository = new ConditionRepository(this);
        cursor = repository.getAllConditions();
        setListAdapter(new ConditionCursorAdapter(this, this, cursor));
        getListView().setOnItemLongClickListener(this);
        ((Button)findViewById(R.id.add)).setOnClickListener(new AddConditionClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editor may have changed the table.
        conditions.clear();
        // The copy is cleared before the requery so that the next click rebuilds it from the fresh
        // rows.
        cursor.requery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is closed before the repository closes the database it reads from.
        cursor.close();
        repository.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, PrefsCondEditActivity.class);
        // The editor receives the condition's _id as the int extra "id".
        intent.putExtra("id", getConditionAt(position).conditionId);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        Condition condition = getConditionAt(position);
        // The id is saved because the dialog callback does not receive the row position.
        pendingDelete = condition.conditionId;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(condition.label);
        builder.setMessage(R.string.delete_condition_confirm);
        builder.setPositiveButton("OK", this);
        builder.setNegativeButton(R.string.cancel, new DismissClickListener(this));
        builder.show();
        // Returning true consumes the long press, so onListItemClick does not also open the
        // editor.
        return true;
    }

    /**
     * Delete confirmed: the row goes, and the notice's OK refreshes the list.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This listener is registered only on the positive button, so which is not checked.
        repository.deleteCondition(pendingDelete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.condition_deleted);
        builder.setPositiveButton("OK", new ConditionRefreshClickListener(this));
        builder.show();
    }
}
