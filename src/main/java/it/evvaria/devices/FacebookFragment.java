/*
 * Shows a Facebook login screen that reports the user's token to the backend and lists the
 * Facebook pages the user manages, so one can be chosen. After a successful login through the
 * button, one AsyncTask sends the token with ApiClient.updateSocialUserProfile, and then
 * PageLoadTask fills the shared pages list from getFacebookUserAccounts. PageAdapter renders that
 * same list object, so every change to pages must be followed by notifyDataSetChanged on the main
 * thread. Tapping a row hands off to PageClickListener and PagePublishTask. Login results only
 * reach the registered callback because onActivityResult forwards them to callbackManager.
 */
package it.evvaria.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.evvaria.activity.R;
import it.evvaria.api.ApiClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFragment extends Fragment {

	RecyclerView recyclerView;
	CallbackManager callbackManager;
	private com.facebook.AccessTokenTracker accessTokenTracker;
	com.facebook.ProfileTracker profileTracker;
	CollapsingToolbarLayout collapsingToolbar;
	ImageView profileImage;
	ImageView backdrop;
	ProgressBar progressBar;

	/**
	 * The same list instance is held by pageAdapter, so it is only ever mutated in place, never
	 * replaced after onCreateView.
	 */
	List<HashMap<String, Object>> pages;
	PageAdapter pageAdapter;
	TextView emptyText;
	View rootView;

	@Override
	public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
		// The SDK is initialised before the CallbackManager is created and before any
		// LoginManager, AccessToken or Profile call below.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		rootView =inflater.inflate(R.layout.list_facebook, container, false);
		// The button starts hidden; animateIn at the end of this method makes it visible with a
		// scale-in after 500 ms.
		rootView.findViewById(R.id.fab_add).setVisibility(View.GONE);
		emptyText = (TextView) rootView.findViewById(R.id.textView_emptylist);

		Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		collapsingToolbar =(CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
		collapsingToolbar.setTitle("FaceBee");
		profileImage = (ImageView) rootView.findViewById(R.id.imageView1);
		backdrop = (ImageView) rootView.findViewById(R.id.backdrop);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

		// Updates the toolbar title and backdrop picture from the profile that arrives after a
		// login; a null profile throws inside the try and the screen is left as it was.
		profileTracker = new com.facebook.ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(com.facebook.Profile oldProfile, com.facebook.Profile currentProfile) {
				try{
					collapsingToolbar.setTitle(currentProfile.getName());
					Uri mUrl = Uri.parse("https://graph.facebook.com/"+currentProfile.getId()+"/picture?type=large");
					Glide.with(getActivity()).load(mUrl).into(backdrop);
				}catch(Exception ex){}

				// Tracking stops after the first change, so only one update happens per login
				// attempt; the button handler re-arms it with startTracking before each login.
				profileTracker.stopTracking();
			}};

			rootView.findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A non-null value gets the OK/cancel dialog with the logout text; otherwise
					// the "manage_pages" call is made with this fragment and
					// profileTracker.startTracking() follows.
					if(com.facebook.AccessToken.getCurrentAccessToken()!=null){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.logout);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Logging out clears the current access token, which drives
								// accessTokenTracker's null branch to empty the list and reset the
								// header.
								LoginManager.getInstance().logOut();

							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}else{
						// The login result returns through onActivityResult into callbackManager,
						// which calls the callback registered below.
						LoginManager.getInstance().logInWithPublishPermissions(FacebookFragment.this, Arrays.asList("manage_pages"));
						profileTracker.startTracking();
					}
				}
			});

			// Only onSuccess acts; a cancelled or failed login leaves the screen unchanged.
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(final LoginResult loginResult) {
					rootView.findViewById(R.id.textView16).setVisibility(View.GONE);
					// Runs as a chain: the spinner shows, the token is saved in the background,
					// and only if that succeeds are the pages loaded.
					new AsyncTask<Void,Void,Void>(){

						@Override
						protected Void doInBackground(Void... params) {
							try {
								ApiClient api = new ApiClient(getActivity());
								api.updateSocialUserProfile(loginResult.getAccessToken().getToken(), "facebook");
							} catch (TimeoutException | NullPointerException | IOException| JSONException e) {
								e.printStackTrace();
								// cancel(true) makes AsyncTask call onCancelled, with the error
								// toast, instead of onPostExecute, so the page load is skipped.
								cancel(true);
							}
							return null;  
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							progressBar.setVisibility(View.GONE);
							new PageLoadTask().execute();
						}

						@Override
						protected void onCancelled() {
							super.onCancelled();
							progressBar.setVisibility(View.GONE);
							Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressBar.setVisibility(View.VISIBLE);
						}
					}.execute();
				}

				@Override
				public void onCancel() {}

				@Override
				public void onError(FacebookException error) {}

			});

			// Reacts only to the token becoming null (logout): the list is emptied in place and
			// the header and login prompt are reset; a new token is handled by the login callback
			// instead.
			accessTokenTracker = new com.facebook.AccessTokenTracker() {
				@Override
				protected void onCurrentAccessTokenChanged(com.facebook.AccessToken oldAccessToken, com.facebook.AccessToken currentAccessToken) {
					if (null==currentAccessToken) {
						pages.clear();
						pageAdapter.notifyDataSetChanged(); 
						collapsingToolbar.setTitle("FaceBee");
						backdrop.setImageBitmap(null);
						rootView.findViewById(R.id.textView16).setVisibility(View.VISIBLE);
					}
				}
			};

			// Restores the header from a profile already cached by the SDK; with no profile the
			// exception is swallowed and the default title stays.
			try{
				com.facebook.Profile profile =  com.facebook.Profile.getCurrentProfile();
				collapsingToolbar.setTitle(profile.getName());
				Uri mUrl = Uri.parse("https://graph.facebook.com/"+profile.getId()+"/picture?type=large");
				Glide.with(getActivity()).load(mUrl).into(backdrop);
			}catch(Exception ex){}

			// With a token already present, pages load at once; onPostExecute runs on the main
			// thread after this method returns, so pages and pageAdapter exist by then.
			if(com.facebook.AccessToken.getCurrentAccessToken()!= null) {
				new PageLoadTask().execute();
				rootView.findViewById(R.id.textView16).setVisibility(View.GONE);
			}else{
				rootView.findViewById(R.id.textView16).setVisibility(View.VISIBLE);
			}

			recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(llm);
			pages = new ArrayList<>();
			pageAdapter = new PageAdapter(pages,getActivity());
			recyclerView.setAdapter(pageAdapter);
			animateIn(rootView.findViewById(R.id.fab_add));
			return rootView;
	}

	/**
	 * Fetches the user's page accounts in the background and appends them to pages; it never
	 * clears the list first, so only the logout path empties it.
	 */
	class PageLoadTask extends AsyncTask<Void,Void,Void>
	{
		String pageJson;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ApiClient api = new ApiClient(getActivity());
				try {
					// On any failure pageJson stays null and the task is cancelled, so onCancelled
					// shows the error and onPostExecute does not run.
					pageJson = api.getFacebookUserAccounts();
				} catch (IOException e) {
					e.printStackTrace();
					cancel(true);
				}
			} catch (TimeoutException | JSONException | ClassCastException| NullPointerException e) {
				e.printStackTrace();
				cancel(true);
			}
			return null;  
		}

		@Override
		protected void onPostExecute(Void val) {
			super.onPostExecute(val);
			if(pageJson!=null)
			{
				try{

					// The response nests a JSON string inside a JSON object: for
					// {"data":"{\"data\":[{...}]}"} the outer "data" is read as a string, parsed
					// again, and its own "data" array holds the pages.
					String dataJson=new JSONObject(pageJson).getString("data");
					JSONArray array = new JSONObject(dataJson).getJSONArray("data");

					for (int i=0;i<array.length();i++){
						final JSONObject page = array.getJSONObject(i);
						try {
							// A malformed URL skips only that page. A missing "id", "name" or
							// "access_token" throws JSONException to the outer catch, which keeps
							// pages added so far and shows the error toast.
							final URL url = new URL("https://graph.facebook.com/"+page.getString("id")+"/picture?app_id="+getResources().getString(R.string.app_id) );
							pages.add( new HashMap<String, Object>(){{
								put("name", page.getString("name"));
								put("id", page.getString("id"));
								put("access_token", page.getString("access_token"));
								put("image", url);
							}});

						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}

					// The empty-list text is shown only when no page was added, counting pages
					// kept from earlier loads.
					if (pages.size() == 0){
						emptyText.setVisibility(View.VISIBLE);
					} else {
						emptyText.setVisibility(View.GONE);
					}

					pageAdapter.notifyDataSetChanged();
				}catch (Exception e){
					e.printStackTrace();
					emptyText.setVisibility(pages.size() == 0 ? View.VISIBLE : View.GONE);
					pageAdapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
				}
			}
			// The spinner is hidden whether parsing succeeded, failed, or was skipped because
			// pageJson was null.
			progressBar.setVisibility(View.GONE);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();      
			Toast.makeText(getActivity(), R.string.erroreoper, Toast.LENGTH_LONG).show();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is only shown while the fragment is attached to an activity.
			if(getActivity()!=null){
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Every result goes to callbackManager, the instance registered with the
	 * {@code FacebookCallback<LoginResult>} in onCreateView.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both trackers are stopped here; profileTracker may also have stopped itself from its
		// own callback.
		accessTokenTracker.stopTracking();
		profileTracker.stopTracking();
	}

	/**
	 * Binds each map in pages to a row showing its "name" and its "image" picture; getItemCount
	 * reads the shared list, so its size is always the fragment's current page count.
	 */
	public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

		List<HashMap<String, Object>> pages;
		Activity activity;
		/**
		 * Gives PagePublishTask a path to the fragment's arguments and host activity through the
		 * click listener.
		 */
		final FacebookFragment fragment = FacebookFragment.this;

		public PageAdapter(List<HashMap<String, Object>> pages,Activity activity) {
			this.pages = pages;
			this.activity = activity;
		}

		@Override
		public int getItemCount() {
			return pages.size();
		}

		@Override
		public PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_scenario_fragment, viewGroup, false);
			PageViewHolder pageViewHolder = new PageViewHolder(itemView);
			// One listener per holder; the clicked row is resolved later from the holder's adapter
			// position, so recycled rows still pick the right page.
			itemView.setOnClickListener(new PageClickListener(this,pageViewHolder));
			return pageViewHolder;
		}

		@Override
		public void onBindViewHolder(PageViewHolder pageViewHolder, int i) {
			bindPage(pageViewHolder, i);
		}

		public class PageViewHolder extends RecyclerView.ViewHolder {
			protected TextView nameView;
			protected ImageView imageView;

			public PageViewHolder(View v) {
				super(v);
				nameView =  (TextView)v.findViewById(R.id.textView1);
				imageView = (ImageView) v.findViewById(R.id.imageView1);
			}
		}

		public void bindPage(PageViewHolder holder, int i) {
			HashMap<String, Object> map = pages.get(i);
			holder.nameView.setText(map.get("name").toString());
			// The stored value is a java.net.URL; it is turned into a string and parsed as a Uri
			// for Glide.
			Uri mUrl = Uri.parse(map.get("image").toString());
			Glide.with(activity).load(mUrl).into(holder.imageView);
		}
	}

	// shows the view after a short delay with an overshooting scale-in
	private void animateIn(final View v) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				// The delayed run is dropped if the fragment has been detached in the meantime.
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						v.setVisibility(android.view.View.VISIBLE);
						// Scale is set to 0 before animating, so the view grows from nothing to
						// full size, overshooting slightly over 300 ms.
						v.setScaleX(0);
						v.setScaleY(0);

						ViewCompat.animate(v).scaleX(1.0F).scaleY(1.0F).setInterpolator(new OvershootInterpolator()).setDuration(300L).setListener(null).start();
						v.clearAnimation();
					}
				});
			}
		}, 500);
	}

}
