/*
 * Shows a list of LogEntry items in a RecyclerView, one row per entry displaying its details text,
 * and reports a tap on any row through one shared listener. The list is held by reference and is
 * replaced or cleared as a whole, each time with a full refresh.
 */
package com.teltaria.engine.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import survey.model.LogEntry;
import app.res.LayoutIds;
import app.res.ResourceIds;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(LogEntry entry);
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView title;
        private LogEntry item;
        /**
         * Captured when the holder is created, so a listener set afterwards reaches only holders
         * created later.
         */
        private MenuAdapter.OnItemClickListener listener;

        public MenuViewHolder(View itemView, MenuAdapter.OnItemClickListener listener)
        {
            super(itemView);

            this.listener = listener;
            this.title = (TextView)itemView.findViewById(ResourceIds.menuItemTitle);
            // Both the title and the whole row route to onClick, so a tap on either reports the
            // same entry.
            title.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setClickable(true);
        }

        protected void bind(LogEntry item)
        {
            this.item = item;
            title.setText(item.getDetails());
        }

        @Override
        public void onClick(View v)
        {
            // The item stays null until the first bind, so any click before then is ignored.
            if (listener != null && item != null)
            {
                listener.onItemClick(item);
            }
        }
    }

    /**
     * Null means there is no data; getItemCount then returns 0, so onBindViewHolder is never asked
     * to read a null list.
     */
    private List<LogEntry> items = null;
    private MenuAdapter.OnItemClickListener listener;

    @Override
    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    public void clearItems()
    {
        items = null;
        notifyDataSetChanged();
    }

    @Override
    public MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.menuItemLayout, parent, false);
        return new MenuViewHolder(itemView, listener);
    }

    public void setItems(List<LogEntry> items)
    {
        // The list is kept by reference, not copied.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MenuAdapter.MenuViewHolder holder, int position)
    {
        holder.bind(items.get(position));
    }

    public void setOnItemClickListener(MenuAdapter.OnItemClickListener listener)
    {
        this.listener = listener;
    }
}
