package com.raltalix.digivents.ui.components.customcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltalix.digivents.Utility;

import java.util.Calendar;

/**
 * Month grid for a 7-column GridLayoutManager: blank cells up to the first weekday, then one cell per
 * day showing its number, a dot under days with entries and the selected day highlighted. A cell tap
 * reports its day. Cells are not clickable themselves, so the grid's OnSwipeTouchListener sees every
 * gesture and hands taps on to the cell.
 */
public abstract class BaseCalendarAdapter<I extends BaseCalendarData.Day<?>> extends RecyclerView.Adapter<BaseCalendarAdapter.Cell> {

    static class Cell extends RecyclerView.ViewHolder {
        Cell(View view) {
            super(view);
        }
    }

    private final Context context;
    private final BaseCalendarData<?, I> data;
    private final int offset;

    protected BaseCalendarAdapter(Context context, BaseCalendarData<?, I> data) {
        this.context = context;
        this.data = data;
        Calendar first = data.items().get(0).getCalendarDate();
        offset = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
    }

    protected abstract void onDateChanged(I item);

    @Override
    public int getItemCount() {
        return offset + data.items().size();
    }

    @Override
    public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.parseColor("#3d3d3d"));
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(Utility.getDensity(null) * 44)));
        return new Cell(cell);
    }

    @Override
    public void onBindViewHolder(Cell holder, int position) {
        TextView cell = (TextView) holder.itemView;
        cell.setText("");
        cell.setBackgroundColor(Color.TRANSPARENT);
        final I item = position < offset ? null : data.items().get(position - offset);
        cell.setOnClickListener(item == null ? null : v -> onDateChanged(item));
        cell.setClickable(false);
        if (item == null)
            return;
        boolean busy = !item.sessions().isEmpty();
        cell.setText(item.getCalendarDate().get(Calendar.DAY_OF_MONTH) + (busy ? "\n\u2022" : ""));
        cell.setTypeface(null, busy ? Typeface.BOLD : Typeface.NORMAL);
        if (item == data.getSelectedItem())
            cell.setBackgroundColor(Color.parseColor("#cae3fd"));
    }
}
