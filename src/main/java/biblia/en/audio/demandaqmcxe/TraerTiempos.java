/*
 * Shows the verses stored under a highlights content URI as a scrolling list and lets the user act
 * on each one. A CursorLoader queries that URI, and onLoadFinished hands the cursor to an
 * anonymous VerseCursorAdapter subclass. That subclass colours each row by its mark column,
 * italicises rows by the bis column, and fills commentary and note text from the database helper.
 * A long-press or the row's more icon opens a context menu, which can favourite, unmark, share,
 * copy, annotate or render the verse as an image. Actions that change data restart the loader
 * under ID 112, the same ID onCreate initialises, so the list re-queries. The database is opened
 * in onCreate and closed in onDestroy.
 */
package biblia.en.audio.demandaqmcxe;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import adapter.VerseCursorAdapter;

import base.BaseActivity;

import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import biblia.en.audio.SepamosMurio;
import biblia.en.audio.util.AnalyticsTracker;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.SettingsActivity;
import biblia.en.audio.activities.FavoritesActivity;
import biblia.en.audio.activities.NotesActivity;
import biblia.en.audio.activities.SubscribeActivity;
import biblia.en.audio.share.VerseShareActivity;
import biblia.en.audio.laodicreduzca.EllosCanso;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import app.bible.BibleDatabase;

import dialogs.NoteDialogController;

/**
 * The activity is its own loader callback, so the same instance is passed to every initLoader and
 * restartLoader call below.
 */
public class TraerTiempos extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	 
	/**
	 * Created in onCreate with a null cursor; it only gets data when onLoadFinished swaps a loaded
	 * cursor in.
	 */
	private VerseCursorAdapter adapter;
	private ListView listView;
	/**
	 * Both fields are overwritten on every getView call, and the cursor again in
	 * onContextItemSelected, so they hold the most recently touched row rather than any fixed one.
	 */
	private VerseCursorAdapter.ViewHolder currentHolder;
	private Cursor currentCursor;
	private RelativeLayout progressLayout;
	private TextView topBar;
	/**
	 * Comes from the "Ver" extra; 0, which is also the default when the extra is absent, means no
	 * initial scroll.
	 */
	private int scrollTo;
	/**
	 * Set when a note dialog is shown, so onDestroy only dismisses the shared dialog controller if
	 * this screen used it.
	 */
	private boolean noteDialogOpened;
	private SharedPreferences prefs;
	private ViewGroup parentView;
	/**
	 * Used as the background of unmarked rows, and compared with a row's background colour in
	 * onCreateContextMenu to decide whether the row is marked.
	 */
	private int unmarkedColor;
	private int fontSize;
	private BibleDatabase dao;
	private androidx.appcompat.app.AppCompatActivity highlightsActivity;
	public Context context;
	
	private final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
	private final AppHelper appHelper = AppHelper.INSTANCE;
	/**
	 * Read once when the activity is constructed; the loader queries it and the unmark action
	 * notifies observers on it.
	 */
	private final Uri uri = EllosCanso.getInstance().highlightsUri;

	/**
	 * Parallel arrays for the adapter: each column name is bound to the view id at the same index,
	 * so both must keep the same length and order.
	 */
	String[] columnNames = {"texto", "numero", "capitulo"};
	int[] viewIds = {R.id.htuvieroTazones, R.id.ver_num, R.id.ver_chap};
		
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaching the adapter before closing keeps the list from reading a closed cursor.
		if ( adapter != null) {

			// remove the previous Cursor since it is now being freed
			final Cursor oldCursor = adapter.swapCursor(null);
			if(oldCursor!=null) {
				oldCursor.close();
			}
		}
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Hides the full-screen progress overlay added in onCreate, which covers the list until
		// the first result arrives.
		progressLayout.setVisibility(View.INVISIBLE);
		// swapCursor, unlike changeCursor, does not close the cursor it replaces; cursors
		// delivered here stay owned by the loader.
		adapter.swapCursor(cursor);
		
		//Message if there are no items in the cursor
		if(cursor.getCount() == 0){
			// An empty result shows a long snackbar and leaves the list with no rows.
			appHelper.showSnackbar(context, parentView,
					String.valueOf(getResources().getText(R.string.acortinaAncian)), "LONG",0);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int position = info.position;
		currentCursor = adapter.getCursor();
        // The list has a header view at position 0, so list positions are one ahead of cursor
        // rows; pressing the first verse gives position 1 and cursor row 0.
        currentCursor.moveToPosition(position-1);
		
		//Skip when the cursor is empty
		if(currentCursor.getCount() != 0 && currentCursor != null){
			LinearLayout listItem = (LinearLayout) info.targetView;
			VerseCursorAdapter.ViewHolder clickHolder = (VerseCursorAdapter.ViewHolder) listItem.getTag();
			TextView verseNumberView = clickHolder.verseNumber;
			TextView ver_text = clickHolder.verseText;
			TextView commentView = clickHolder.commentText;
			TextView shortCommentView = clickHolder.shortComment;
			TextView chapterNumberView = clickHolder.chapterNumber;
			TextView bookNameView = clickHolder.bookName;
			// The list's item id for the row is the key passed to the favourite, mark and note
			// calls.
			String id = String.valueOf(info.id);
			String verseNumber = String.valueOf(verseNumberView.getText());
			// The chapter view's text ends in a colon added by getView, for example "3:", which is
			// stripped here to "3" so it can be parsed later.
			String chapterNumber = String.valueOf(chapterNumberView.getText()).replace(":","");
			String verseText = String.valueOf(ver_text.getText());
			String bookName = String.valueOf(bookNameView.getText());
			String commentText = String.valueOf(commentView.getText());
			String shortCommentText = String.valueOf(shortCommentView.getText());

			// One share text is built per channel key up front; each action below uses at most one
			// of them.
			String fbMessage = appHelper.buildShareText(context, "FB", bookName,chapterNumber,verseNumber,verseText);
			String postMessage = appHelper.buildShareText(context, "Other", bookName,chapterNumber,verseNumber,verseText);
			String whatsAppMessage = appHelper.buildShareText(context, "WA", bookName,chapterNumber,verseNumber,verseText);

			int i = item.getItemId();
			if (i == R.id.fav) {
	
				// toggleBis reports the new state, which picks one of two confirmation messages.
				if( dao.toggleBis(id)){
					appHelper.showSnackbar(context, parentView,
						String.valueOf(getResources().getText(R.string.dmedirRecog)), "SHORT",1);
				}
				else{
					appHelper.showSnackbar(context, parentView,
						String.valueOf(getResources().getText(R.string.melimelJuntame)), "SHORT",1);
				}
				// Restarting loader 112 discards the current load and re-queries through
				// onCreateLoader, so the row reflects the new favourite state.
				LoaderManager.getInstance(highlightsActivity)
						.restartLoader(112, null, this);
				return true;
	
			}else if (i == R.id.share) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.hrecorreConvid));
				sendIntent.putExtra(Intent.EXTRA_TEXT, postMessage);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent,
						getResources().getString(R.string.fesclaMomento)));
				return true;
	
			}else if (i == R.id.whats) {
				// When the app check fails, nothing is sent but the item still counts as handled;
				// onCreateContextMenu normally hides this item in that case.
				if (appHelper.isWhatsAppInstalled(context)) {
					try {
						//Track event
						if(analyticsTracker != null){
							analyticsTracker.trackEvent(context, "Chapter","Menu","Whatsapp");
						}
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setPackage("com.whatsapp");
						sendIntent.putExtra(Intent.EXTRA_TEXT, whatsAppMessage);
						sendIntent.setType("text/plain");
						startActivity(sendIntent);
					} catch (ActivityNotFoundException ex) {
					}
				}
				return true;
			} else if (i == R.id.face) {
					//Tracking
					if(analyticsTracker != null){
						analyticsTracker.trackEvent(context, "Chapter","Menu","Facebook");
					}
					// The share link points at this package's store listing; the referrer query is
					// URL-encoded, with %3D for = and %26 for &.
					ShareLinkContent content = new ShareLinkContent.Builder()
							.s(fbMessage)
							.setContentUrl(Uri.parse(
									"https://play.google.com/store/apps/details?id=" +
											getPackageName() +
									"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" +
											getPackageName()))
							.build();
					ShareDialog shareDialog = new ShareDialog(this);
					shareDialog.g(content);
					return true;
	
			}else if (i == R.id.note) {
					// The id string is parsed back to an int; the flag makes onDestroy dismiss the
					// dialog.
					NoteDialogController.instance.show(context,Integer.parseInt(id),3);
					noteDialogOpened = true;
					return true;
	
			}else if (i == R.id.copy) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (clipboard != null) {
						// The clip is labelled with the app name and carries the plain share text,
						// not the Facebook variant.
						ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), postMessage);
						clipboard.setPrimaryClip(clip);
						appHelper.showSnackbar(context, parentView,
							String.valueOf(getResources().getText(R.string.irfnbkDamasco)), "SHORT",0);
					}
					return true;
	
			}else if (i == R.id.copycom) {
					// A row whose comment view was cleared to "" copies nothing, but the item is
					// still reported as handled.
					if(!commentText.equals("")) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							if (clipboard != null) {
								ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), commentText);
								clipboard.setPrimaryClip(clip);
								appHelper.showSnackbar(context, parentView,
									String.valueOf(getResources().getText(R.string.irfnbkDamasco)), "SHORT",0);
							}
					}
					return true;
	
				}else if (i == 7777) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (clipboard != null) {
						ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shortCommentText);
						clipboard.setPrimaryClip(clip);
						appHelper.showSnackbar(context, parentView,
							String.valueOf(getResources().getText(R.string.irfnbkDamasco)), "SHORT",0);
					}
					return true;
	
				}else if (i == R.id.mark) {
					// A mark of 0 is the value getView treats as unmarked.
					dao.setMark(id, 0);
					appHelper.showSnackbar(context, parentView,
						String.valueOf(getResources().getText(R.string.marrecioSuelo)), "SHORT",0);
					// Observers of the highlights URI are told the data changed before the loader
					// is restarted to rebuild this list.
					context.getContentResolver().notifyChange(uri,null);
					LoaderManager.getInstance(highlightsActivity)
							.restartLoader(112, null, this);
				return true;
	
			}else if (i == R.id.share_as_img) {
					//Tracking
					if(analyticsTracker != null){
						analyticsTracker.trackEvent(context, "Chapter","Menu","Share with img");
					}
					// The book id comes from the cursor row positioned above, not from the view,
					// because the row only shows the book's name.
					int ver_bid = Integer.parseInt(
							currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));
					Intent intent = new Intent(context, VerseShareActivity.class);
					intent.putExtra("ChapQuant", dao.countChapters(ver_bid));
					intent.putExtra("v_text", verseText);
					intent.putExtra("b_name", bookName);
					// Both numbers are parsed from view text and throw NumberFormatException if
					// the text is not digits; the chapter text already had its colon removed.
					intent.putExtra("v_number", Integer.parseInt(verseNumber));
					intent.putExtra("c_number", Integer.parseInt(chapterNumber));
					intent.putExtra("b_id", ver_bid);
					intent.putExtra("imgBg", appHelper.randomBackground(context));
					intent.putExtra("ref", "Verses");
					intent.putExtra("from", "verse");
					intent.setAction(Long.toString(System.currentTimeMillis()));
					startActivity(intent);
				return true;
	
			}
		}
		// Reached when the cursor is empty or the item id matched none of the branches above.
		return super.onContextItemSelected(item);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets up the window, custom action bar, loader, progress overlay, list header and
		// adapter, then scrolls to the requested row if there is one.
		setContentView(R.layout.junto_masqui);
		
		// Context and highlightsActivity are kept as this activity so inner listeners and
		// LoaderManager calls can reach it.
		context = this;
		highlightsActivity = this;
		appHelper.setupWindow(this, getWindow());

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		if(null != actionBar){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflator = LayoutInflater.from(this);
			View v = inflator.inflate(R.layout.cantic_frondo,null);
			// topBar is assigned only inside this block, so setting its text further down needs
			// the action bar to exist.
			topBar = v.findViewById(R.id.streintCampame);
			actionBar.setCustomView(v);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		// Restarts the count of chapters read towards the next interstitial.
		SepamosMurio.screenCount = 0;

		//Tracking
		if(analyticsTracker != null){
			analyticsTracker.trackScreen(this,"Highlighted");
		}
		
		topBar.setText(getResources().getString(R.string.econtornMostrad));
		prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
		// fontSize defaults to 0, and onResume turns it into a font scale.
		fontSize = prefs.getInt("fontSize", 0);
		// The style is stored in a static field that every formatText call in getView reads.
		SepamosMurio.selectedStyle = prefs.getString("pazketernDejara", "DEFAULT");
		// The load runs asynchronously; its result arrives through onLoadFinished and is swapped
		// into the adapter created further down.
		LoaderManager.getInstance(this).initLoader(112,null,this);
		unmarkedColor = getResources().getColor(R.color.qobstinMarches);
		parentView = findViewById(android.R.id.content);
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null) {
			scrollTo = extras.getInt("Ver");
		}
		
		dao = BibleDatabase.getInstance(context);
		// Paired with closeDatabase in onDestroy.
		dao.openDatabase();
		
		listView = findViewById(R.id.gseguidSalvaci);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The overlay fills the content view with the unmarked background colour and a centred 100
		// by 100 pixel spinner, so the list is covered until onLoadFinished hides it.
		progressLayout = new RelativeLayout(this);
		progressLayout.setBackgroundColor(getResources().getColor(R.color.qobstinMarches));	
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar.setIndeterminate(true);		
		listView.setEmptyView(progressBar);

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.addView(progressBar,params);
		parentView.addView(progressLayout);

	    //Add the header
	    TextView headerText = new TextView(this);
	    headerText.setText(getResources().getString(R.string.econtornMostrad));
		headerText.setTextSize(34.0f);
		headerText.setTextColor(getResources().getColor(R.color.xderredHerido));
	    headerText.setPadding(appHelper.dpToPx(context, 15.0f), appHelper.dpToPx(context, 15.0f), 0, appHelper.dpToPx(context, 15.0f));
	    headerText.setGravity(Gravity.START);
	    // A freshly constructed TextView has no layout params yet, so normally the else branch
	    // creates them.
	    android.widget.AbsListView.LayoutParams layoutParams = (android.widget.AbsListView.LayoutParams) headerText.getLayoutParams();
	    if (layoutParams != null) {
	    	layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    	layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    } 
	    else {
	        layoutParams = new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    }
	    headerText.setLayoutParams(layoutParams);
	    // The header is added as non-selectable and shifts every list position by one, which is
	    // why onContextItemSelected subtracts one.
	    listView.addHeaderView(headerText,null,false);

		adapter = new VerseCursorAdapter(this, R.layout.contig_adora, null,
		columnNames, viewIds, 2,1) {			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The super call binds the mapped columns; the code below then replaces or styles
				// several of the views it filled.
				View view = super.getView(position, convertView, parent);
				currentHolder = (VerseCursorAdapter.ViewHolder) view.getTag();
				currentCursor = getCursor();

				final TextView ver_text = currentHolder.verseText;
				final TextView ver_number = currentHolder.verseNumber;
				final TextView chapter_number = currentHolder.chapterNumber;
				final TextView book_name = currentHolder.bookName;
				final TextView comment_text = currentHolder.commentText;
				final TextView comment_short = currentHolder.shortComment;
				final ImageView shareIcon = currentHolder.moreIcon;
				final ImageView fbShareIcon = currentHolder.facebookIcon;
				
				
				// The names are crossed: ver_num holds the chapterNumber view's text and chap_num
				// the verseNumber view's text; v and c below follow the same swap, and getCommentary,
				// openChapter and the share text all receive them in that order.
				final String ver_num = chapter_number.getText().toString();
				final String chap_num = ver_number.getText().toString();
				final String ver = appHelper.formatText(ver_text.getText().toString(), SepamosMurio.selectedStyle);
				
				// mark is a string column; "0" means unmarked and any other value selects a color
				// through colorKeyFor.
				String marked = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));
				String bisBook = currentCursor.getString(currentCursor.getColumnIndexOrThrow("bis"));
				
				// Both parse calls throw NumberFormatException if a view holds non-numeric text.
				final int v = Integer.parseInt(ver_num);
				final int c = Integer.parseInt(chap_num);

				//Get book info
				final int b = Integer.parseInt(currentCursor.getString(currentCursor.getColumnIndexOrThrow("libro")));

				// The libro value b is used for the book name, chapter count and opening the
				// chapter, while the mapped book_id keys the commentary and note lookups.
				final int book_id = dao.getBookNumberById(b);
				final String bookTitle = appHelper.formatText(dao.getBookName(b), SepamosMurio.selectedStyle);
				
				
				//Set data in the list
				ver_text.setText(Html.fromHtml(ver));
				book_name.setText(bookTitle);
				// The trailing colon added here is what onContextItemSelected strips before
				// parsing.
				chapter_number.setText(String.format("%s:",ver_num));
				
				//Color fixes in case the verse is marked
				if(!marked.equals("0")){
					// A marked row's background colour comes from its mark value; icon and text
					// colours change only when the modType preference (default 1) is 2.
					view.setBackgroundColor(appHelper.resolveColor(context,appHelper.colorKeyFor(Integer.parseInt(marked))));
					if (prefs.getInt("modType",1) == 2){
						fbShareIcon.setColorFilter(context.getResources().getColor(R.color.zmachacaVisitar));
						shareIcon.setColorFilter(context.getResources().getColor(R.color.rllenadProdig));
						chapter_number.setTextColor(context.getResources().getColor(R.color.rllenadProdig));
						ver_number.setTextColor(context.getResources().getColor(R.color.rllenadProdig));
						book_name.setTextColor(context.getResources().getColor(R.color.rllenadProdig));
					}
				}
				else{
					// Setting the background to unmarkedColor is what lets onCreateContextMenu
					// recognise this row as unmarked.
					view.setBackgroundColor(unmarkedColor);
					fbShareIcon.setColorFilter(context.getResources().getColor(R.color.fveniderHaber));
					shareIcon.setColorFilter(context.getResources().getColor(R.color.xderredHerido));
					chapter_number.setTextColor(context.getResources().getColor(R.color.zmachacaVisitar));
					ver_number.setTextColor(context.getResources().getColor(R.color.zmachacaVisitar));
					book_name.setTextColor(context.getResources().getColor(R.color.zmachacaVisitar));
				}
				
				//Set typeface
				if(bisBook.equals("1")){
					ver_text.setTypeface(null,Typeface.ITALIC);
				}
				else{
					ver_text.setTypeface(null,Typeface.NORMAL);
				}

				//Setup for commentary
				String showComment = getResources().getString(R.string.zministeObeded);
				// Commentary appears only when the resource flag is "1" and a commentary exists;
				// otherwise the text is cleared, so the context menu sees "" and hides its copy
				// item.
				if (showComment.equals("1")) {
					String comment = dao.getCommentary(book_id, v, c);
					if (comment != null) {
						comment_text.setVisibility(View.VISIBLE);
						comment_text.setText(Html.fromHtml(comment));
					} else {
						comment_text.setVisibility(View.GONE);
						comment_text.setText("");
					}
				} else {
					comment_text.setVisibility(View.GONE);
					comment_text.setText("");
				}
				//Get short comment
				String showShortComment = getResources().getString(R.string.bdiscurrGozand);
				if (showShortComment.equals("1")) {
					String storedNote = dao.getNoteText(book_id, v, c);
					if (storedNote != null) {
						comment_short.setVisibility(View.VISIBLE);
						// Only the part before the first '|' is shown; "abc|def" displays "abc",
						// and a note with no '|' is shown whole.
						String[] parts = storedNote.split("\\|");
						comment_short.setText(parts[0]);
					} else {
						comment_short.setVisibility(View.GONE);
						comment_short.setText("");
					}
				} else {
					comment_short.setVisibility(View.GONE);
				}

				//Make the verse tappable
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clickedView)
					{							
						appHelper.openChapter(context, bookTitle, v, b, c, dao.countChapters(b), 0);
						
					}
				});
				
				//Make the more icon clickable
				shareIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// showContextMenu on the icon passes up to the registered list, which
						// supplies the row's menu info just as a long-press would.
						openContextMenu(v);
	
					}
				});
				
				fbShareIcon.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						String fb_text = appHelper.buildShareText(context, "FB", bookTitle,ver_num,chap_num,ver);
						//Tracking
						if(analyticsTracker != null){
							analyticsTracker.trackEvent(context, "Verse","Menu","Facebook");
						}
						
						ShareLinkContent content = new ShareLinkContent.Builder()
						.s(fb_text)
						.setContentUrl(Uri.parse(
								"https://play.google.com/store/apps/details?id=" +
								getPackageName() +
								"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" +
								getPackageName()))
						.build();
						// The outer activity is named explicitly because this refers to the
						// anonymous listener here.
						ShareDialog shareDialog = new ShareDialog(TraerTiempos.this);
						shareDialog.g(content);
					}
				});	
				return view;
			}
		};
		// Registering the list makes long-presses build an AdapterContextMenuInfo for the pressed
		// row, which both context-menu callbacks cast to.
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Marks the row selected under single-choice mode, then re-queries the list.
				view.setSelected(true);
				LoaderManager.getInstance(highlightsActivity)
                    .restartLoader(112, null, TraerTiempos.this);
			}
		});	
		listView.setAdapter(adapter);
		
		if(scrollTo != 0){
			// Posting delays setSelection until the list has laid out its rows; scrollTo is a list
			// position, which counts the header.
			listView.post(new Runnable() {
				    @Override
				    public void run() {
				    listView.setSelection(scrollTo);
				    }
				});
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	        MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.glori_redonda, menu);
		    
		    //List variables
			MenuItem itemFav;
			MenuItem itemMark;
			MenuItem itemWhat;
			MenuItem itemNote;
			MenuItem itemCopyCom;
			MenuItem itemListen;
			
			itemFav = menu.findItem(R.id.fav);
			itemMark = menu.findItem(R.id.mark);
			itemWhat = menu.findItem(R.id.whats);
			itemNote = menu.findItem(R.id.note);
			itemCopyCom = menu.findItem(R.id.copycom);
			itemListen = menu.findItem(R.id.listen);
	
			//Get the list item and its holder
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			LinearLayout listItem = (LinearLayout) info.targetView;
			VerseCursorAdapter.ViewHolder clickHolder = (VerseCursorAdapter.ViewHolder) listItem.getTag();
			TextView comment = clickHolder.commentText;
			TextView comment_short = clickHolder.shortComment;
			String id = String.valueOf(info.id);
			String commentText = String.valueOf(comment.getText());
			String comment_short_text = String.valueOf(comment_short.getText());
						
			//Hide the listen button
			itemListen.setVisible(false);
			
			// The copy-comment item is hidden when the commentary flag is "0", when the comment
			// view is empty, or when it holds the same text as the copy confirmation message.
			if(getResources().getString(R.string.zministeObeded).equals("0")){
				itemCopyCom.setVisible(false);
			}
			
			if(commentText.equals("")){
				itemCopyCom.setVisible(false);
			}
			else if(commentText.contentEquals(context.getResources().getText(R.string.irfnbkDamasco))){
				itemCopyCom.setVisible(false);
			}
			
			// When notes are enabled and the row shows a note other than the compared text, the
			// note item is retitled and item 7777 is added at order 9 to copy the note.
			if(getResources().getString(R.string.bdiscurrGozand).equals("0")){
				itemNote.setVisible(false);
			}
			else if(comment_short_text.equals("")){
				//Do nothing
			}
			else if(!comment_short_text.contentEquals(context.getResources().getText(R.string.omaestroMultit))){
				itemNote.setTitle(getResources().getText(R.string.vacostuCanaa));
				menu.add(Menu.NONE, 7777, 9,context.getResources().getText(R.string.aquebrRinere));
			}
					
			//Hide the whatsapp button if needed
			itemWhat.setVisible(appHelper.isWhatsAppInstalled(context));
				
			//Set the correct favorite and mark/highlight button titles
			if(dao.isBis(id)){
				itemFav.setTitle(getResources().getText(R.string.zhuireParient));
			}		
			// getView always sets a solid background colour, which makes this cast hold; a match
			// with unmarkedColor selects one mark title, anything else the other.
			if (((ColorDrawable) listItem.getBackground()).getColor() == unmarkedColor) {
				itemMark.setTitle(getResources().getText(R.string.njericAgrav));
			} else {
				itemMark.setTitle(getResources().getText(R.string.mimpiedAsunt));
			}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuCompat.setGroupDividerEnabled(menu, true);
		getMenuInflater().inflate(R.menu.hered_vergue, menu);
		
		
		//Get the menu items
		MenuItem high = menu.findItem(R.id.menu_high);
		MenuItem store = menu.findItem(R.id.menu_store);
		MenuItem video = menu.findItem(R.id.menu_video);
		
		
		if(!appHelper.isMenuEnabled(context, "str")){
			store.setVisible(false);
		}
		if(!appHelper.isMenuEnabled(context, "vid")){
			video.setVisible(false);
		}
		high.setVisible(false);
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter != null) {
			// Detaches the cursor from the adapter before closing it, so the list cannot read it
			// once closed.
			adapter.swapCursor(null);
		}

		// currentCursor is the adapter's cursor as last seen by getView or onContextItemSelected.
		if(currentCursor!=null) {
			currentCursor.close();
		}
		if(listView != null) {
			listView.setAdapter(null);
		}

		if(currentHolder != null){
			currentHolder = null;
		}
		
		// NoteDialogController is dismissed only if a note dialog was opened from this screen.
		if(noteDialogOpened){
			NoteDialogController.instance.dismiss();
		}

		if(dao != null) {
			// The class's simple name is passed to closeDatabase, matching the openDatabase call
			// in onCreate.
			dao.closeDatabase(highlightsActivity.getClass().getSimpleName());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		int id = item.getItemId();
		if (id == R.id.menu_fav) {
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Favorites");
			}
			intent = new Intent(TraerTiempos.this, FavoritesActivity.class);
		} else if(id == R.id.menu_notes){
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Notes");
			}
			intent = new Intent(TraerTiempos.this, NotesActivity.class);
		} else if(id == R.id.menu_feedback){
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Feedback");
			}
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
	        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.sabsaloLloran)});
	        mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.isiguiSobre) + ": "+ getPackageName());
	        mailIntent.setType("message/rfc822");
	        intent = Intent.createChooser(mailIntent, getResources().getString(R.string.nlabanRecur));
		} 
			else if ( id == R.id.menu_settings) {
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Settings");
			}
			intent = new Intent(TraerTiempos.this, SettingsActivity.class);
		}
			else if ( id == R.id.menu_store ) {
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Store");
			}
			appHelper.openSection(context, "str");
			return true;
		}
		else if ( id == R.id.menu_video ) {
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Video");
			}
			appHelper.openSection(context, "vid");
			return true;
		}
			else if ( id == R.id.menu_ads ) {
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Remove ads");
			}
			// When either required resource string is empty, the item is consumed without
			// launching anything.
			if(getResources().getString(R.string.ementirRespues).equals("") || getResources().getString(R.string.fhipocrAlime).equals("")){
				return true;
			}
			else{
				intent = new Intent(TraerTiempos.this, SubscribeActivity.class);

			}
		}
			else if(id == R.id.menu_home){
			//Tracking
			if(analyticsTracker != null){
				analyticsTracker.trackEvent(context, "High menu","Click","Home");
			}
			intent = new Intent(TraerTiempos.this, LlegueMensaj.class);
		}

		else if (id == android.R.id.home) {
			// The up button behaves like back and then also lets the superclass handle the item.
			onBackPressed();
			return super.onOptionsItemSelected(item);
		}

		else {
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// fontSize becomes the decimal digits of a scale: 0 gives "1.0f", or 1.0, and 2 gives 1.2.
		// 10 gives 1.10, which is less than the 1.9 from 9, and a negative value makes parseFloat
		// throw.
		String fontFloat = "1."+fontSize+"f";
		appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontFloat));	
		
		// The ExtraData preference is reset to an empty string on every resume.
		prefs.edit().putString("ExtraData","").apply();

	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
        // Queries every column of the highlights URI with no selection or sort order; the id
        // argument is ignored, so 112 is the only loader this screen uses.
        return new CursorLoader(context, uri, null,null,null,null);

	}
}
