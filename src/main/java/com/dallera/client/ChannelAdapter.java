package com.dallera.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

//ChannelAdapter binds a list of channels to list entry views
class ChannelAdapter extends ArrayAdapter<Channel> {
    ChannelAdapter(Context context, ArrayList<Channel> channels) {
        // Resource id 0, because getView inflates channellistentry itself.
        super(context, 0, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { //Gets called automatically for all visible elements of the list
        Channel channel = getItem(position);

        // A null item returns convertView unchanged, which may itself be null.
        if(channel==null) return convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the list attaches the returned row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.channellistentry, parent, false);
        }

        TextView nameTxt = convertView.findViewById(R.id.itemName);
        TextView infoTxt = convertView.findViewById(R.id.itemShortInfo);
        ImageView logoImg = convertView.findViewById(R.id.itemLogo);

        //If we have empty logo now, try loading it one more time.
        if (channel.logoOK == false && !channel.logoFilePath.isEmpty()) {
            Bitmap logoBitmap = BitmapFactory.decodeFile(channel.logoFilePath);
            if (logoBitmap != null) {
                channel.logoBitmap = logoBitmap;
                channel.logoOK = true;
            }
        }
        if(channel.logoOK == true) logoImg.setImageBitmap(channel.logoBitmap);
        else {
            // The placeholder is resolved by name at run time; getIdentifier returns 0 when no
            // such drawable exists.
            int newLogoResId = getContext().getResources().getIdentifier("ic_emptyplaceholder640", "drawable", getContext().getPackageName());
            logoImg.setImageResource(newLogoResId);
        }

        nameTxt.setText(channel.name);
        infoTxt.setText(channel.shortInfo);

        nameTxt.setTextColor(Color.BLACK);
        infoTxt.setTextColor(Color.BLACK);
        // Both branches set the colors, because convertView may be a recycled row that still
        // carries another channel's colors.
        if(channel.active) {
            nameTxt.setTextColor(Color.BLACK);
            infoTxt.setTextColor(Color.BLACK);
        }
        else {
            nameTxt.setTextColor(Color.GRAY);
            infoTxt.setTextColor(Color.GRAY);
        }
        return convertView;
    }
}
