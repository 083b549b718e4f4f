/*
 * Holds one list row's views and fills them from a Track each time the adapter binds that row,
 * routing taps back through OnItemClickListener.
 */
package com.telnetro.getsoundcloud;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class CustomViewHolder extends RecyclerView.ViewHolder {

    protected ImageView thumbView;
    protected TextView uploaderView;
    protected TextView durationView;
    protected TextView titleView;
    protected TextView likeView;
    protected TextView likeIndView;

    /**
     * Every row view is looked up once here, so bind can reuse them as rows recycle without
     * repeating findViewById.
     */
    public CustomViewHolder(View view) {
        super(view);
        this.thumbView = (ImageView) view.findViewById(R.id.track_thumb);
        this.uploaderView = (TextView) view.findViewById(R.id.uplouder_name);
        this.durationView = (TextView) view.findViewById(R.id.duration);
        this.titleView = (TextView) view.findViewById(R.id.track_name);
        this.likeView = (TextView) view.findViewById(R.id.likes_num);
        this.likeIndView = (TextView) view.findViewById(R.id.like_ind);

    }

    /**
     * Every field is overwritten on each bind, so nothing from a previously shown track survives
     * recycling; position and track are captured final, so a tap reports the row as it was bound.
     */
    public void bind(final Context context, final int position, final Track track, final OnItemClickListener listener) {

        // The same drawable serves as placeholder and error fallback, so the thumbnail slot is
        // never left empty.
        Picasso.with(context).load(track.getThumbnail()).error(R.drawable.image_thum).placeholder(R.drawable.image_thum).into(thumbView);
        uploaderView.setText(track.getUserName());
        durationView.setText(track.getDuration());
        titleView.setText(track.getTitle());
        // Only the typeface of the like indicator is set here, not its text.
        likeIndView.setTypeface(FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf"));
        likeView.setText(track.getLikes());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(context, position, track);
            }
        });
    }

}
