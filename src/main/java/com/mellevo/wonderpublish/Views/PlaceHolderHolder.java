/*
 * Builds the row view for one node of a category tree, indenting and colouring the label by the
 * node's level type and hiding the image on leaf nodes. PlaceItem carries the label text and the
 * level type that createNodeView reads.
 */
package com.mellevo.wonderpublish.Views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import com.mellevo.winners.R;

public class PlaceHolderHolder extends TreeNode.BaseNodeViewHolder<PlaceHolderHolder.PlaceItem> {
    public PlaceHolderHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, PlaceItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_place_node, null, false);
        TextView tvName = (TextView)view.findViewById(R.id.place_name);
        // Depth is shown by leading spaces: Syllabus gets 4, Grade 11 and Subject 16; any other or
        // null type is shown unindented with the layout's own background.
        String ln="";
        if("Syllabus".equals(value.type)){
            ln="    "+value.name;
            tvName.setBackgroundColor(Color.WHITE);
        }
        else if("Grade".equals(value.type)){
            ln="           "+value.name;
            tvName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context,R.color.category));
        }
        else if("Subject".equals(value.type)){
            ln="                "+value.name;
            tvName.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context,R.color.category2));
        }
        else
        {
            ln=value.name;
        }

        tvName.setText(ln);

        ImageView img = (ImageView)view.findViewById(R.id.imageview);

        // INVISIBLE rather than GONE keeps the image's space, so leaf labels stay aligned with
        // labels that have children.
        if(node.getChildren().size()==0)
            img.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void toggle(boolean active) {

    }

    public static class PlaceItem {
        public String name;
        public String type;

        public PlaceItem(String name, String type) {
            this.name = name;
            this.type = type;
        }


    }
}
