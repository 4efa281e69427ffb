/*
 * Adapts a list of live channels for a list view, keeping both the full list and a filtered view
 * of it. Each count, item and row comes from filteredList, which starts as the full list and is
 * replaced on each filter pass. A row is drawn from its channel plus two lookups made at drawing
 * time: the playing stream id in preferences and the favourites table. Both marks therefore show
 * the state as of the last redraw. Filtering always searches the full list, never the previous
 * result.
 */
package com.brivetor.tvlatinauk.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.usastreamstvv.streams.R;

import java.util.ArrayList;

/**
 * The live TV guide's channel list: a row shows the channel's number and name, and marks the
 * playing channel ("currentlyPlayingVideo") and the favourites. The filter keeps the channels
 * whose name holds the typed text.
 */
public class ChannelListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    /**
     * The full list, which nothing here changes; each filter pass starts from it.
     */
    private final ArrayList<StreamItem> channels;
    private final ArchiveDatabase favourites;
    /**
     * Shares the channels object until the first filter pass replaces it; publishResults assigns
     * it on the main thread.
     */
    private ArrayList<StreamItem> filteredList;
    private TextView noRecordView;

    public ChannelListAdapter(Context context, ArrayList<StreamItem> channels) {
        this.context = context;
        this.channels = channels;
        this.filteredList = channels;
        this.favourites = new ArchiveDatabase(context);
    }

    /** The view shown when the filter leaves no channel. */
    public void setNoRecordView(TextView noRecordView) {
        this.noRecordView = noRecordView;
    }

    /** The channels shown now, filtered or not. */
    public ArrayList<StreamItem> getFilteredList() {
        return filteredList;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as it is. Every view below is set again for each channel, so
        // nothing carries over from the row's previous channel.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.channel_list_row, parent, false);
        }
        StreamItem channel = filteredList.get(position);
        ((TextView) row.findViewById(R.id.tv_channel_number)).setText(channel.getNum());
        ((TextView) row.findViewById(R.id.tv_channel_name)).setText(channel.getName());
        String playing = context.getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE)
                .getString("currentlyPlayingVideo", "");
        // Compares the stream id as text with the stored currentlyPlayingVideo value. The empty
        // default matches no channel that has a non-empty id.
        row.setBackgroundColor(channel.getStreamId().equals(playing)
                ? context.getResources().getColor(R.color.playing_row) : Color.TRANSPARENT);
        // Integer.parseInt throws NumberFormatException for a stream id that is not a whole
        // number. A channel is marked only when a favourite matches its stream, its category and
        // the type "live".
        boolean favourite = !favourites.checkFavourite(Integer.parseInt(channel.getStreamId()), channel.getCategoryId(), "live").isEmpty();
        // INVISIBLE rather than GONE keeps the row's layout the same whether it is marked or not.
        row.findViewById(R.id.tv_favourite).setVisibility(favourite ? View.VISIBLE : View.INVISIBLE);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Filter runs this method off the main thread, so it only builds a new list and
                // leaves filteredList alone.
                ArrayList<StreamItem> matches = new ArrayList<>();
                for (StreamItem channel : channels) {
                    // Case-insensitive substring match using the default locale's lowercasing.
                    // Empty text matches every channel and brings back the full list. For example,
                    // "news" keeps "CNN News" and "Newsmax".
                    if (channel.getName().toLowerCase().contains(text.toString().toLowerCase())) {
                        matches.add(channel);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // results.values is always the ArrayList built in performFiltering, so the cast
                // holds.
                filteredList = (ArrayList<StreamItem>) results.values;
                if (noRecordView != null) {
                    // Shows the empty view when no channel matches and hides it otherwise; with no
                    // view set, this step is skipped.
                    noRecordView.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
                }
                notifyDataSetChanged();
            }
        };
    }
}
