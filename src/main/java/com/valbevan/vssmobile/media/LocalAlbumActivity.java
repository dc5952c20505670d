/*
 * Shows the pictures listed by MediaManager.getPicturesList either as a grid or as a full-size
 * gallery. From here the user can delete one picture, delete them all, or copy one into the system
 * media store. Each view has its own adapter with its own list snapshot, and a snapshot changes
 * only when reloadImagesList and notifyDataSetChanged are called. isGallery records which view is
 * showing and decides what the right navigation button does. m_selectIndex carries the chosen
 * position from grid taps and gallery swipes to the bottom buttons.
 */
package com.valbevan.vssmobile.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.valbevan.vssmobile.UINavigationBar;
import com.valbevan.vssmobile.common.Common;
import com.valbevan.vssmobile.common.FLAlertView;
import com.valbevan.vssviewer.R;

import java.io.File;
import java.util.List;

public class LocalAlbumActivity extends Activity {
	private UINavigationBar m_navigationBar = null;
	
	/**
	 * True while the gallery is shown; it switches the right navigation button between delete-all
	 * and back-to-grid.
	 */
	boolean isGallery = false;
	/**
	 * -1 means nothing has been chosen yet. It is set by grid taps and gallery selection, and the
	 * bottom buttons use it to index a freshly fetched picture list, so it assumes getPicturesList
	 * keeps the same order between calls.
	 */
	int m_selectIndex = -1;
	
	/**
	 * The Gallery sits inside this container, and visibility is toggled on the container rather
	 * than on the Gallery itself.
	 */
	View m_galleryView = null;
	Gallery m_gallery = null;
	GalleryAdapter m_galleryAdapter = null;
	
	GridView m_gridView = null;
	GridViewAdapter m_gridViewAdapter = null;
	
	ImageButton m_deleteButton = null;
	ImageButton m_saveButton = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_localalbum);
        
        m_navigationBar = (UINavigationBar)findViewById(R.id.navigation_localalbum);
        m_gallery = (Gallery)findViewById(R.id.localalbum_gallery);
        m_gridView = (GridView)findViewById(R.id.localalbum_gridview);
        m_galleryView = findViewById(R.id.localalbum_gallery_view);
        
        m_deleteButton = (ImageButton)findViewById(R.id.localalbum_deleteitem);
        m_saveButton = (ImageButton)findViewById(R.id.localalbum_savetosystem);
        
        // Both navigation buttons share one listener class, which tells them apart by their tag.
        m_navigationBar.getBtn_left().setOnClickListener(new NavigationClickListener());
        m_navigationBar.getBtn_right().setOnClickListener(new NavigationClickListener());
        
        m_galleryAdapter = new GalleryAdapter(this);
        m_gallery.setAdapter(m_galleryAdapter);
        
        m_gridViewAdapter = new GridViewAdapter(this);
        m_gridView.setAdapter(m_gridViewAdapter);
        
        m_gallery.setOnItemSelectedListener(new OnGalleryItemSelectedListener());
        m_gridView.setOnItemClickListener(new OnGridItemListener());
        
        // Both bottom buttons share one listener class, which tells them apart by view id.
        m_deleteButton.setOnClickListener(new OnBottomClickListener());
        m_saveButton.setOnClickListener(new OnBottomClickListener());

        // Starts in grid mode, matching isGallery being false.
        m_galleryView.setVisibility(View.GONE);
        m_gridView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Supplies the full-size gallery pages; its list is separate from the grid adapter's and must
     * be reloaded on its own.
     */
    class GalleryAdapter extends BaseAdapter {
    	Context context = null;
    	List<String> imagesList = null;
    	
    	GalleryAdapter(Context context) {
    		this.context = context;
    		reloadImagesList();
    	}
    	
    	/**
    	 * Replaces the snapshot only; the caller must then call notifyDataSetChanged for the view
    	 * to redraw.
    	 */
    	public void reloadImagesList() {
    		imagesList = MediaManager.getPicturesList();
    	}

		@Override
		public int getCount() {
			return imagesList.size();
		}

		@Override
		public Object getItem(int position) {
			return imagesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new ImageView and decodes the whole file on every call. A path whose file has
		 * gone since the last reload yields a blank ImageView instead of an error.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String path = imagesList.get(position);
			File mfile = new File(path);
			
			ImageView view = null;
			if (mfile.exists()) {
				view = new ImageView(context);
				view.setBackgroundColor(Color.WHITE);
				view.setScaleType(ScaleType.FIT_CENTER);
				view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
				Bitmap bmp = BitmapFactory.decodeFile(path);
				view.setImageBitmap(bmp);
			}
			if (view == null) {
				view = new ImageView(context);
			}
			return view;
		}
    }

    class GridViewAdapter extends BaseAdapter {
    	Context context = null;
    	List<String> imagesList = null;
    	
    	GridViewAdapter(Context context) {
    		this.context = context;
    		reloadImagesList();
    	}
    	
    	public void reloadImagesList() {
    		imagesList = MediaManager.getPicturesList();
    	}

		@Override
		public int getCount() {
			return imagesList.size();
		}

		@Override
		public Object getItem(int position) {
			return imagesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String path = imagesList.get(position);
			File mfile = new File(path);
			
			ImageView view = null;
			if (mfile.exists()) {
				view = new ImageView(context);
				view.setBackgroundColor(Color.WHITE);
				view.setScaleType(ScaleType.FIT_CENTER);
				// Cell height is a third of the screen width; on a display 1080 pixels wide each
				// cell is 360 pixels tall, while its width fills the column.
				int width = Common.getInstance().getDisplayMetrics().widthPixels;
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, width / 3));
				view.setPadding(8, 8, 8, 8);
				Bitmap bmp = BitmapFactory.decodeFile(path);
				view.setImageBitmap(bmp);
			}
			if (view == null) {
				view = new ImageView(context);
			}
			return view;
		}
    }
    
    private class NavigationClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// Button tags are parsed as integers: 1 closes the screen, 2 runs the right-button
    		// action, and any other value does nothing.
    		switch (Integer.parseInt(v.getTag().toString())) {
	    		case 1:
	    			finish();
	    			break;
	    		case 2:
	    			// Back to the grid. The grid adapter is reloaded here because deletions made
	    			// in gallery mode refresh only the gallery adapter.
	    			if (isGallery) {
	    				m_navigationBar.setStrBtnRight(getResources().getString(R.string.navi_deleteall));
	    				isGallery = false;

	    				m_gridViewAdapter.reloadImagesList();
	    				m_gridViewAdapter.notifyDataSetChanged();
	    				
	    				m_gridView.setVisibility(View.VISIBLE);
	    				m_galleryView.setVisibility(View.GONE);
	    			} else {
	    				// In grid mode the right button asks for confirmation and then deletes
	    				// every picture.
	    				AlertDialog.Builder alert = new AlertDialog.Builder(LocalAlbumActivity.this);
						alert.setTitle(R.string.alertTitle);
						alert.setMessage(R.string.alertMsg46);
						alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The list is fetched when the user confirms, so it covers the
								// pictures present at that moment.
								List<String> list = MediaManager.getPicturesList();
								for( String path : list) {
									MediaManager.deletePicture(path);
								}
								// No picture remains, so the stored position is cleared.
								m_selectIndex = -1;
								m_gridViewAdapter.reloadImagesList();
								m_gridViewAdapter.notifyDataSetChanged();
							}
						});
						
						alert.setNegativeButton(R.string.alertCancel,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						});
						alert.show();
	    			}
	    			break;
    		}
    	}
    }
    
    class OnGalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			// Keeps m_selectIndex in step as the user swipes through the gallery.
			m_selectIndex = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    	
    }
    
    class OnGridItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			m_galleryView.setVisibility(View.VISIBLE);
			m_gridView.setVisibility(View.GONE);
			
			m_navigationBar.setStrBtnRight(getResources().getString(R.string.navi_seeall));
			isGallery = true;
			
			// Records the tapped position and moves the gallery there, with animation.
			m_selectIndex = position;
			m_gallery.setSelection(position, true);
		}
    }
    
    class OnBottomClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.localalbum_deleteitem:
				// With no pictures, an alert is shown and no confirmation dialog opens.
				final List<String> list = MediaManager.getPicturesList();
				if(list.size() == 0) {
					FLAlertView.showAlertDialog(LocalAlbumActivity.this, R.string.alertMsg47);
					return;
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(LocalAlbumActivity.this);
				alert.setTitle(R.string.alertTitle);
				alert.setMessage(R.string.alertMsg45);
				alert.setPositiveButton(R.string.alertOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is fetched again on confirmation because pictures may have
						// changed while the dialog was open.
						List<String> list = MediaManager.getPicturesList();
						if(list.size() == 0) {
							return;
						}
						
						String path = list.get(m_selectIndex);
						MediaManager.deletePicture(path);
						
						// Steps back so the gallery lands on the previous picture. Deleting index
						// 3 of 5 selects index 2, while deleting index 0 keeps 0, which now shows
						// what had been index 1.
						if( m_selectIndex > 0 ) {
							m_selectIndex--;
						}
						
						// Only the gallery adapter is refreshed here; the grid is reloaded when
						// the user returns to it.
						m_galleryAdapter.reloadImagesList();
						m_galleryAdapter.notifyDataSetChanged();
						
						m_gallery.setSelection(m_selectIndex);
					}
				});
				
				alert.setNegativeButton(R.string.alertCancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				});
				alert.show();
				
				break;
			case R.id.localalbum_savetosystem:
				List<String> list2 = MediaManager.getPicturesList();
				if(list2.size() == 0) {
					FLAlertView.showAlertDialog(LocalAlbumActivity.this, R.string.alertMsg47);
					return;
				}
				
				// The picture at the stored position in the current list is the one copied.
				String stringPath = list2.get(m_selectIndex);
				File f=new File(stringPath);
				if(f.exists()){
					Bitmap bitmap=BitmapFactory.decodeFile(stringPath);
					// Inserts a decoded copy with empty title and description; insertImage returns
					// the new content URI as a string, or null on failure.
					String url=MediaStore.Images.Media.insertImage(LocalAlbumActivity.this.getContentResolver(), bitmap, "", "");
					if(url!=null){
						// Only when an insert succeeds does the media scanner get asked to scan
						// the new URI and a confirmation toast appear; otherwise nothing is shown.
						Intent scanner=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri=Uri.parse(url);
						scanner.setData(uri);
						LocalAlbumActivity.this.sendBroadcast(scanner);
						Toast.makeText(LocalAlbumActivity.this, R.string.alertMsg48, Toast.LENGTH_SHORT).show();
					}
				}
				
				break;
			}
		}
    }
}
