/*
 * Fills custom_croplist rows for a list, each row showing the string and the image resource found
 * at the same position in the two arrays passed in.
 */
package in.gov.torlenia.marketrates.customadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.gov.torlenia.marketrates.R;

public class CustomList extends ArrayAdapter<String> {
    /**
     * Read with the same position as the text, so it needs at least as many entries as the text
     * array, or getView throws for the later rows.
     */
    private final int[] imageId;

    public CustomList(Context context, String[] text, int[] imageId) {
        super(context, R.layout.custom_croplist, text);
        this.imageId = imageId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is, and only its text and image are replaced; a new row
        // is inflated with attach false because the list adds it to the parent.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.custom_croplist, parent, false);
        }
        TextView textView = (TextView) row.findViewById(R.id.txt);
        ImageView imageView = (ImageView) row.findViewById(R.id.img);
        textView.setText(getItem(position));
        imageView.setImageResource(imageId[position]);
        return row;
    }
}
