/*
 * Fills the slides of a tutorial list: each position takes its title from stringList, plus images
 * and a second line chosen by position, with image heights set as a share of the screen width.
 * Only positions 0 to 3 get images and second lines; any later position shows just its string.
 */
package com.cyrilin.a5espells.Adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.a5espells.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.ViewHolder> {

    Context context;
    /**
     * One title per slide; its size sets the number of slides.
     */
    List<String> stringList;

    public TutorialAdapter(Context context, List<String> stringList) {
        this.context = context;
        this.stringList = stringList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.tutorial_slide, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.textView.setText(stringList.get(position));
        // Width of the whole display in pixels, read from the system resources, not the width of
        // this view.
        int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        
        // On a 1080-pixel-wide screen, a scale of 0.625 gives a 675-pixel-high image and 0.45
        // gives 486.
        switch (position){
            case 0:
                Picasso.get().load(R.drawable.s).into(holder.imageView);
                setHeightFromWidth(holder.imageView,deviceWidth,0.625f);
                holder.textView2.setText("The best spells reference\nfor D&D 5th edition");
                holder.imageView2.setVisibility(View.GONE);
                break;
            case 1:
                Picasso.get().load(R.drawable.tutorial1).into(holder.imageView);
                setHeightFromWidth(holder.imageView,deviceWidth,0.625f);
                holder.textView2.setText("Just look for this icon:");
                Picasso.get().load(R.drawable.spell_source).into(holder.imageView2);
                break;
            case 2:
                holder.textView.setTextSize(32);
                // Replaces the string bound above, so the stringList entry for this slide is not
                // shown.
                holder.textView.setText("Search for any combination\nbetween class or school");
                Picasso.get().load(R.drawable.tutorial3).into(holder.imageView);
                setHeightFromWidth(holder.imageView,deviceWidth,0.625f);
                holder.textView2.setText("Sort by Name or Level.\nGoing up or down.");
                break;
            case 3:
                holder.textView.setTextSize(36);
                Picasso.get().load(R.drawable.tutorial2).into(holder.imageView);
                setHeightFromWidth(holder.imageView,deviceWidth,0.45f);
                holder.textView2.setText("Great games to you!");
                Picasso.get().load(R.drawable.fivestars).into(holder.imageView2);
                // Scaling only changes how the image is drawn. Its layout size is still set by
                // setHeightFromWidth below.
                holder.imageView2.setScaleX(2.5f);
                holder.imageView2.setScaleY(2.5f);
                // On tablets the stars are hidden and their height is left as is; on phones they
                // get 12 percent of the width, 129 pixels on a 1080-pixel screen, since the int
                // cast cuts 129.6 down.
                if (context.getResources().getBoolean(R.bool.isTablet)) {
                    holder.imageView2.setVisibility(View.GONE);
                } else {
                    setHeightFromWidth(holder.imageView2,deviceWidth,0.12f);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each slide sets its views in its own way (hidden or scaled image, text size), so a
        // holder is reused only for the slide it was made for.
        return position;
    }

    @Override
    public int getItemCount() {
        return stringList.size();
    }

    /**
     * Holds the slide's title, main image, second line and second image.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView imageView;
        private TextView textView2;
        private ImageView imageView2;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.slideText);
            imageView = itemView.findViewById(R.id.slideImage);
            textView2 = itemView.findViewById(R.id.slideText2);
            imageView2 = itemView.findViewById(R.id.slideImage2);
        }
    }

    /**
     * Replaces the view's layout params with new LinearLayout ones: width wraps content and height
     * is deviceWidth times scale, truncated to an int; margins or weight set earlier are not kept.
     */
    public void setHeightFromWidth(View view,int deviceWidth,float scale) {
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) (deviceWidth * scale)));
    }
}
