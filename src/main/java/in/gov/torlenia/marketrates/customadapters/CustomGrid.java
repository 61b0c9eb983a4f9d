/*
 * Supplies grid cells that each show a label, a distance text and an image, all taken from
 * parallel arrays at the same position. One constructor takes drawable resource ids and the other
 * takes Base64-encoded image strings; each leaves the other source null, and getView picks the
 * source by testing base64image. The cell count comes from text, so distance and the image array
 * must be at least as long.
 */
package in.gov.torlenia.marketrates.customadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.gov.torlenia.marketrates.R;

public class CustomGrid extends BaseAdapter{
    private Context mContext;
    private final String[] text;
    private final String[] distance;
    private final String[] base64image;
    private final int[] Imageid;

    public CustomGrid(Context c,String[] text,String[] distance,int[] Imageid ) {
        mContext = c;
        this.Imageid = Imageid;
        this.base64image = null;
        this.text=text;
        this.distance=distance;
    }
   
    public CustomGrid(Context c,String[] text,String[] distance,String[] base64image ) {
        mContext = c;
         this.Imageid = null;
        this.base64image = base64image;
        this.text=text;
        this.distance=distance;
    }

    @Override
    public int getCount() {
        return text.length;
    }

    @Override
    public Object getItem(int position) {
        // No item objects or ids are exposed, so callers work by position only.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    
     

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

 
        View grid;
        // Reuses a recycled cell when the grid passes one and inflates a new one otherwise; every
        // field is rewritten below, so no old content remains.
        if (convertView == null) {

            grid = inflater.inflate(R.layout.custom_mandiview, parent, false);
        } else {
            grid = convertView;
        }

        TextView textView = (TextView) grid.findViewById(R.id.textView1);
        ImageView imageView = (ImageView)grid.findViewById(R.id.imageView1);

        TextView text_distance=(TextView)grid.findViewById(R.id.textview_textoverimage);
        
        text_distance.setText(distance[position]);
 
        
        textView.setText(text[position]);
        
        
        if(base64image==null)
        {
              
        	 imageView.setImageResource(Imageid[position]);
        }
        else
        {
        	// Decoded on every getView call with no cache, so scrolling back to a cell decodes its
        	// image again.
        	byte[] decodedString = Base64.decode(base64image[position], Base64.DEFAULT);
      	  Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

             
             imageView.setImageBitmap(bitmap);
       
        	
        }
     
        return grid;
    }

  

}
