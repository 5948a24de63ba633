/*
 * Supplies a list view with line records and decides how each row looks. submit replaces the whole
 * list, and the wrap and selection setters change display state; all three ask the view to redraw.
 * getView reuses row views through a cached holder and fills in the line number, the text, an
 * optional state label and a background color. Selection is held as a stable id rather than a
 * position, and submit does not clear it, so it stays in place when a new list is submitted.
 */
package com.example.bignote;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

final class PageLineAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<EditorSessions.LineViewRecord> items = new ArrayList<>();
    private final int selectedColor;
    private final int modifiedColor;
    private final int deletedColor;
    private final int neutralColor;

    private boolean wrapLines = true;
    /**
     * Null means nothing is selected: record.stableId.equals(null) is false, so no row is
     * highlighted.
     */
    private String selectedStableId;

    PageLineAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Colors are resolved once here so that getView does not look them up for every row it
        // binds.
        this.selectedColor = ContextCompat.getColor(context, R.color.line_selected);
        this.modifiedColor = ContextCompat.getColor(context, R.color.line_modified);
        this.deletedColor = ContextCompat.getColor(context, R.color.line_deleted);
        this.neutralColor = ContextCompat.getColor(context, R.color.surface_soft);
    }

    /**
     * The records are copied into this adapter's own list, so later adds or removes on the
     * caller's list do not change the rows until the next submit.
     */
    void submit(List<EditorSessions.LineViewRecord> records) {
        items.clear();
        items.addAll(records);
        notifyDataSetChanged();
    }

    void setWrapLines(boolean wrapLines) {
        this.wrapLines = wrapLines;
        notifyDataSetChanged();
    }

    void setSelectedStableId(String selectedStableId) {
        this.selectedStableId = selectedStableId;
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first record whose stableId matches, or null if none does.
     */
    EditorSessions.LineViewRecord findByStableId(String stableId) {
        for (EditorSessions.LineViewRecord record : items) {
            if (record.stableId.equals(stableId)) {
                return record;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public EditorSessions.LineViewRecord getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a record when lines shift; records
        // are identified by stableId instead.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;
        // A null convertView means nothing is recycled, so a row is inflated and its holder
        // attached as the tag; otherwise the existing holder is reused.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.item_line_record, parent, false);
            holder = new ViewHolder(itemView);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        EditorSessions.LineViewRecord item = getItem(position);
        holder.lineNumber.setText(item.displayLine);
        holder.lineText.setText(item.text);
        // Wrap settings are applied on every bind because a recycled view keeps whatever mode it
        // had before. With wrap off the text is one line that scrolls horizontally and ends in an
        // ellipsis; with wrap on, ellipsizing is cleared.
        holder.lineText.setSingleLine(!wrapLines);
        holder.lineText.setHorizontallyScrolling(!wrapLines);
        holder.lineText.setEllipsize(wrapLines ? null : TextUtils.TruncateAt.END);

        String stateText = getStateLabel(item);
        // GONE rather than INVISIBLE, so unchanged lines leave no empty space for the label.
        if (TextUtils.isEmpty(stateText)) {
            holder.lineState.setVisibility(View.GONE);
        } else {
            holder.lineState.setVisibility(View.VISIBLE);
            holder.lineState.setText(stateText);
        }
        holder.lineText.setTypeface(android.graphics.Typeface.MONOSPACE,
                item.isDeleted ? android.graphics.Typeface.ITALIC : android.graphics.Typeface.NORMAL);

        // Deleted outranks selected, which outranks inserted or patched. For example, a deleted
        // line that is also selected still shows the deleted color.
        if (item.isDeleted) {
            itemView.setBackgroundColor(deletedColor);
        } else if (item.stableId.equals(selectedStableId)) {
            itemView.setBackgroundColor(selectedColor);
        } else if (item.isInserted || item.isPatched) {
            itemView.setBackgroundColor(modifiedColor);
        } else {
            itemView.setBackgroundColor(neutralColor);
        }
        return itemView;
    }

    /**
     * Same order as the colors: a line flagged both inserted and patched shows the inserted label
     * but the shared modified color.
     */
    private String getStateLabel(EditorSessions.LineViewRecord item) {
        if (item.isDeleted) {
            return context.getString(R.string.state_deleted);
        }
        if (item.isInserted) {
            return context.getString(R.string.state_inserted);
        }
        if (item.isPatched) {
            return context.getString(R.string.state_modified);
        }
        return "";
    }

    /**
     * Caches the three child views, so findViewById runs only once for each inflated row.
     */
    private static final class ViewHolder {
        final TextView lineNumber;
        final TextView lineState;
        final TextView lineText;

        ViewHolder(View root) {
            lineNumber = root.findViewById(R.id.lineNumber);
            lineState = root.findViewById(R.id.lineState);
            lineText = root.findViewById(R.id.lineText);
        }
    }
}
