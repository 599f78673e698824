/*
 * Shows a read-only label/value list built from the "extended" Data argument, where each value is
 * shown as text or as an image. A local broadcast named "Update_Scenario_Info" carries a fresh
 * MSG_type; when its data id matches the shown one, the same items list is refilled and the
 * adapter is notified. Image values are fetched with ImageLoadTask when they contain "http"; other
 * values are looked up as drawables. The receiver is registered in onCreateView and unregistered
 * in onDestroy.
 */
package it.evvaria.devices;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.model.MSG_type;
import it.evvaria.model.Scenario_Dash.Data;
import it.evvaria.model.Scenario_Dash.Extended;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenarioInfoFragment extends ListFragment {

	List<Map<String, Object>> items;
	SimpleAdapter adapter;

	Data data;

	IntentFilter filter;
	ScenarioReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		// The argument must hold a Data under "extended"; without it the loop below throws.
		data = (Data) getArguments().get("extended");

		Extended[] extended_layout = data.getExtended_layout();
		items = new ArrayList<>();

		for(Extended extended:extended_layout){
			items.add(new HashMap<String, Object>(){{

				put("label", extended.getLabel());
				put("value", extended.getValue());
				put("type", extended.getType());
			}});

		}

		try{
			// Only "label" is bound automatically; getView fills the value column or the image
			// itself according to "type".
			adapter = new SimpleAdapter(getActivity(),items,R.layout.row_info_scenario,
					new String[] {"label"}, new int[] {R.id.label}) {

				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					try{
						// An "img" row hides the text value and shows the image; any other type
						// hides the image and shows the value as text.
						if(items.get(position).get("type").equals("img")){
							ImageView view = (ImageView) v.findViewById(R.id.imageView1);
							view.setVisibility(View.VISIBLE);
							// The tag records which value this ImageView currently shows, so an
							// older download can tell whether the view was rebound.
							view.setTag(items.get(position).get("value"));
							v.findViewById(R.id.value).setVisibility(View.GONE);
							if(((String) items.get(position).get("value")).contains("http")){
								new ImageLoadTask(view).execute((String) items.get(position).get("value"));
							}else{
								// local drawable: dashes become underscores and the 4-character file extension is dropped
								String drawable = ((String) items.get(position).get("value")).replace("-", "_").substring(0,((String) items.get(position).get("value")).length()-4);
								// For a value like "my-icon.png" (11 characters) the drawable name
								// becomes "my_icon"; lookup failures are swallowed and leave the
								// image as it was.
								try{
									view.setImageResource(getResources().getIdentifier(drawable, "drawable", getActivity().getPackageName()));
								}catch(Exception ex){}
							}					
						}else{
							TextView view = (TextView) v.findViewById(R.id.value);
							view.setVisibility(View.VISIBLE);
							v.findViewById(R.id.imageView1).setVisibility(View.GONE);
							view.setText((String) items.get(position).get("value"));
						}
						// Rows are disabled with no click handler, so the list is display-only.
						v.setEnabled(false);
						v.setOnClickListener(null);
					}catch(Exception ex){

					}
					return v;
				}
			};
			setListAdapter(adapter);
		}catch(Exception e){
			try{
				setEmptyText(getResources().getString(R.string.errorlist_empty));
			}catch(Exception ex){}
		}
		
		filter = new IntentFilter("Update_Scenario_Info");
		// Any receiver left from an earlier onCreateView is unregistered first, so only one is
		// registered at a time.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		receiver = new ScenarioReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		
		// The list view itself comes from ListFragment's default layout, with the adapter set
		// above.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		ImageView imageView;
		Object tag;

		public ImageLoadTask(ImageView imageView) {
			this.imageView = imageView;
			// The tag is captured when the task is created and compared again when the download
			// finishes.
			this.tag = imageView.getTag();
		}

		@Override
		protected Bitmap doInBackground(String... url) {
			return downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		protected void showBitmap(Bitmap bitmap) {
			// The bitmap is applied only if the view still carries the same tag; a view reused for
			// another row keeps its newer image.
			if (tag != null && tag.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}

		protected Bitmap downloadBitmap(String... url) {
			String urlDisplay = url[0];
			Bitmap image = null;
			InputStream in = null;
			// A failed download is logged and returns null, which showBitmap then sets as the
			// image.
			try {
				in = new URL(urlDisplay).openStream();
				image = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {}
				}
			}
			return image;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}catch(Exception ex){}
	}
	
	private class ScenarioReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MSG_type msg_type = (MSG_type) intent.getSerializableExtra("extended");
			// Updates for a different data id are ignored; a matching one replaces the rows in
			// place, keeping the list the adapter is bound to.
			if(msg_type.getData().getId() == data.getId()){
				Extended[] extended_layout = msg_type.getData().getExtended_layout();
				// refill the list the adapter is bound to
				items.clear();

				for(Extended extended:extended_layout){
					items.add(new HashMap<String, Object>(){{
						put("label", extended.getLabel());
						put("value", extended.getValue());
						put("type", extended.getType());
					}});

				}
				
				adapter.notifyDataSetChanged();
	        }
	    }
	}

}
