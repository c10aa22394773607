/*
 * Feeds a mixed stream of messages, fan challenge responses and trivia challenges into one list,
 * choosing a row layout and FanStreamCell subclass by each entry's runtime type. getItemViewType
 * maps entries to three recycling pools, so a row recycled within a pool matches its entry's cell
 * class. The adapter also listens for video taps. A tap flags every entry to be muted, and a
 * flagged MessageCell mutes itself the next time getView binds it.
 */
package com.daldalor.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daldalor.R;
import com.daldalor.cells.FanStreamCell;
import com.daldalor.cells.MessageCell;
import com.daldalor.cells.TriviaChallengeCell;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.models.feed.Message;
import com.daldalor.models.feed.TriviaChallenge;
import com.daldalor.views.MessageContentView;

import java.util.ArrayList;

public class FanStreamArrayAdapter extends ArrayAdapter<FanStreamEntry> implements MessageContentView.VideoWasTappedListener {

	private static final int FAN_CHALLENGE_TYPE = 1;
	private static final int MESSAGE_TYPE = 0;
	private static final int TRIVIA_CHALLENGE_TYPE = 2;
	/**
	 * Type ids must stay between 0 and TYPE_MAX_COUNT minus one for the list's recycler to accept
	 * them.
	 */
	private static final int TYPE_MAX_COUNT = 3;
	
	private ArrayList<FanStreamEntry> dataList;
	private Activity context;
	
	public FanStreamArrayAdapter(Activity context, int resource, ArrayList<FanStreamEntry> objects) {
		super(context, resource, objects);
		this.context = context;
		this.dataList = objects;
	}
	
	public void setDataList(ArrayList<FanStreamEntry> data) {
		this.dataList = data;
	}
	
	@Override
	public int getCount() {
		// Counts from dataList rather than the superclass list, so a list passed to setDataList is
		// what the view sees after notifyDataSetChanged.
		return dataList.size();
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public FanStreamEntry getItem(int position) {
		if(position >= 0 && position < dataList.size())
			return dataList.get(position);
		else
			return null;
	}
	
	@Override
	public int getItemViewType(int position) {
		FanStreamEntry item = getItem(position);
		if(item != null) {
			if(item instanceof Message) {
				return MESSAGE_TYPE;
			} else if(item instanceof FanChallengeResponse) {
				return FAN_CHALLENGE_TYPE;
			} else if(item instanceof TriviaChallenge) {
				return TRIVIA_CHALLENGE_TYPE;
			}
		}
		// The platform's ignore type, so rows for unknown entries are not recycled.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FanStreamCell cell = null;
		
		int type = getItemViewType(position);
		if(row == null) {
	        LayoutInflater inflater = context.getLayoutInflater();
	        if (type == MESSAGE_TYPE) {
	            row = inflater.inflate(R.layout.cell_message, parent, false);
	        	cell = new MessageCell(context, row);
	        }
            else if (type == FAN_CHALLENGE_TYPE) {
                // Fan challenge responses reuse the message layout and MessageCell but keep their
                // own recycling pool.
                row = inflater.inflate(R.layout.cell_message, parent, false);
                cell = new MessageCell(context, row);
            }
            else if (type == TRIVIA_CHALLENGE_TYPE) {
                row = inflater.inflate(R.layout.cell_trivia_challenge, parent, false);
                cell = new TriviaChallengeCell(context, row);
            }
	        if(row != null)
	        	row.setTag(cell);
	        else
	        	Log.w("Daldalor", "row was null. Unsupported cell detected");
		}
		else
		{
			cell = (FanStreamCell)row.getTag();
		}
		
		FanStreamEntry fanStreamEntry = getItem(position);
		if(cell != null && fanStreamEntry != null) {
			if(cell instanceof MessageCell) {
				MessageCell messageCell = ((MessageCell)cell);
				// The listener is set again on every bind because cells are recycled across
				// entries.
				messageCell.setVideoTappedListener(this);
                if(fanStreamEntry.muteVideo) {
					messageCell.muteVideo();
                    // Clearing the flag makes the mute happen once, so later rebinds of the same
                    // entry leave playback alone.
                    fanStreamEntry.muteVideo = false;
                }
			}
			cell.setUpUI(fanStreamEntry);
		}
		
		return row;
	}

    public void muteAllVideos() {
        for(FanStreamEntry fanStreamEntry : dataList) {
            fanStreamEntry.muteVideo = true;
        }
        // Redraws visible rows so their cells pick up the flag right away; off-screen entries keep
        // the flag until they are next bound.
        notifyDataSetChanged();
    }

	@Override
	public void videoWasTapped() {
		muteAllVideos();
	}
}
