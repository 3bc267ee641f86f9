/*
 * Runs a two-player memory game in which the players take turns flipping pairs of cards. The board
 * is built on first window focus from the current config's pair count, using shuffled face
 * drawable ids. The FlipImageView callbacks allow two cards in flight at a time and record the
 * first and second revealed cards. After a delay, checkMatch compares the two cards' tags. A match
 * scores for the current player and locks the pair, while every second mismatch passes the turn
 * and recolours the card backs. When all pairs are found, a star goes to the higher scorer and the
 * result dialog leads to the next board, or at three stars to a restart or exit; pause-menu,
 * music, sound and ad callbacks share the paused, suppressResume and resultShowing flags.
 */
package com.norbetro;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Hindu.Religion.Memory.Games.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kovacnicaCmsLibrary.CmsHelper;
import com.norbetro.utils.SettingsStore;
import com.norbetro.utils.SoundManager;
import com.norbetro.data.ColorSettings;
import com.norbetro.data.GameConfig;
import com.norbetro.data.GameManager;
import com.norbetro.data.LevelInfo;
import com.norbetro.customComponents.FlipImageView;
import com.norbetro.customComponents.NativeAdsScroller;
import com.norbetro.customComponents.ResultDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class MultiPlayerActivity extends BaseActivity implements FlipImageView.OnFlipListener {

	private RelativeLayout player1Container;
	private RelativeLayout cardsContainer;
	
	RelativeLayout cardView;
	RelativeLayout.LayoutParams cardLayoutParams;
	NativeAdsScroller adScroller;
	
	LevelInfo levelInfo;
	GameConfig gameConfig;
	TextView player1MovesText, player2MovesText;
	
	int level;

	int currentPlayer, player1Stars, player2Stars;

	ImageView pauseButton, player1StarsView, player2StarsView;
	ArrayList<Integer> cardIds;
	
	FlipImageView firstCard, secondCard;
	
	Handler flipHandler;
	Runnable checkMatchRunnable;
	
	boolean lastMismatch;
	ResultDialog resultDialog;
	
	public int cardSize, gridLimit;
	boolean paused, firstResume = true;
	int player1Moves, player2Moves, rows, columns, matchCount, turnsMode, firstPlayer, flippedCount = 0, flippingCount = 0;
	LayoutInflater layoutInflater ;
	int cardBackResId;
	
	/**
	 * Shared by the five pause-menu buttons; each case first hides the menu where the action
	 * leaves the board.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// While buttonsEnabled is false, menu taps are ignored.
			if(!buttonsEnabled)
				return;
			switch(v.getId()){
			case R.id.resumeBtn:
				hideMenu();
				resumeGame();
				break;
			case R.id.restartBtn:
				hideMenu();
				restartGame();
				break;
			case R.id.homeBtn:
				hideMenu();
				exitGame();
				break;
			case R.id.musicBtn:
			{
				boolean isMusicOn = SettingsStore.getInstance(getApplicationContext()).getBoolean("is_music_on", true);
				// The icon is set to the opposite of the stored state, because the tap is about to
				// flip that state.
				musicButton.setImageResource(getResources().getIdentifier("music_" + (isMusicOn ? "off" : "on"), "drawable", getPackageName()));
				if(isMusicOn){
					SettingsStore.getInstance(getApplicationContext()).putBoolean("is_music_on", false);
					UIAplication.backgroundMusic.stop();
					break;
				}
				SettingsStore.getInstance(getApplicationContext()).putBoolean("is_music_on", true);
				// A stopped MediaPlayer cannot simply be started again, so a fresh looping player
				// is created from bg_music whenever music is turned back on and is not already
				// playing.
				if(!UIAplication.backgroundMusic.isPlaying()){
					UIAplication.backgroundMusic.release();
					UIAplication.backgroundMusic = MediaPlayer.create(getApplicationContext(), R.raw.bg_music);
					UIAplication.backgroundMusic.setLooping(true);
					UIAplication.backgroundMusic.setVolume(100.0f, 100.0f);
					UIAplication.backgroundMusic.start();
				}
				break;
			}
			case R.id.soundBtn:
			{
				boolean isSoundOn = SettingsStore.getInstance(getApplicationContext()).getBoolean("is_sound_on", true);
				// Same toggle pattern as music: the icon, the stored flag and the SoundManager all
				// take the negated value.
				soundButton.setImageResource(getResources().getIdentifier("sound_" + (isSoundOn ? "off" : "on"), "drawable", getPackageName()));
				SettingsStore.getInstance(getApplicationContext()).putBoolean("is_sound_on", !isSoundOn);
				setSoundEnabled(!isSoundOn);
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Fits the grid into the space left after the player bar and ad scroller, keeping one spare
	 * column and two spare rows, then caps a card at a fifth of the screen width. With width 1080,
	 * height 1920, 3 columns, 5 rows, bar 200 and scroller 150: min(1080/4=270, 1570/7=224) is
	 * 224, which exceeds 216, so 216 is returned. It relies on laid-out view heights, so it is
	 * only meaningful after layout.
	 */
	public int computeCardSize(){
		int calculateCardSize = Math.min(HomeActivity.screenWidth/(columns + 1), (HomeActivity.screenHeight - player1Container.getHeight() - adScroller.getHeight())/(rows + 2));
		if(calculateCardSize > HomeActivity.screenWidth/5) /* limit the size of cards */
			calculateCardSize = HomeActivity.screenWidth/5;
		return calculateCardSize;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_player);
		
		// levelInfo is found by object identity against this config, so the config must be the
		// same object held in one of the levels; otherwise levelInfo is null and bindViews fails
		// on getTurnsMode.
		gameConfig = GameManager.getInstance().currentConfig;
		levelInfo = findLevelInfo();
		rows = gameConfig.getRows();
		columns = gameConfig.getColumns();
		
		gridLimit = 10;
		if(gameConfig.getPairs() > 20)
			gridLimit = 8;

		// Player 1 opens the first board; advanceToNextLevel alternates the opener after that.
		firstPlayer = 1;
		currentPlayer = firstPlayer;
		player1Stars = player2Stars = player1Moves = player2Moves = 0;
		level = 1;
		
		bindViews();
		setPlayerMoveColors();
		maskLayout = (RelativeLayout)findViewById(R.id.mask);
		// Returning true consumes every touch, so while the mask is visible taps never reach the
		// cards beneath it.
		maskLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		if(adScroller != null)
			adScroller.configure(0, -1, -1, -1);
	}
	
	public void setPlayerMoveColors(){
		TextView p1Moves = (TextView)findViewById(R.id.player1Moves);
		// Stored colours carry no leading '#', so one is prepended; a malformed value makes
		// Color.parseColor throw.
		p1Moves.setTextColor(Color.parseColor("#" + ColorSettings.getInstance(this.getApplicationContext()).getColor("player1MovesColor")));
		TextView p2Moves = (TextView)findViewById(R.id.player2Moves);
		p2Moves.setTextColor(Color.parseColor("#" + ColorSettings.getInstance(this.getApplicationContext()).getColor("player2MovesColor")));
	}
	
	/**
	 * Returns the first level whose config is the very same object as gameConfig, or null when
	 * none is.
	 */
	public LevelInfo findLevelInfo(){
		LevelInfo result = null;
		
		for(LevelInfo levelInfo : GameManager.getInstance().levels){
			if(levelInfo.getConfig() == gameConfig){
				result = levelInfo;
				break;
			}
		}
		
		return result;
	}
	
	public void exitGame(){
		// When this call returns false, the activity finishes here. Otherwise finishing waits for
		// onInterstitialClosed with the back zone.
		if(!CmsHelper.showAd(this, getString(R.string.cms_back))){
			UIAplication.interstitialVisible = false;
			this.finish();
		}
	}
	
	@Override
	public void onInterstitialShown(String cmsZoneName) {
		super.onInterstitialShown(cmsZoneName);
		// The ad scroller is paused while an ad is shown and resumed in onInterstitialClosed.
		if(adScroller != null)
			adScroller.pause();
	}
	
	/**
	 * Closing the back-zone ad completes exitGame's deferred finish. Any other zone sets
	 * suppressResume so the following onResume resumes play instead of showing the pause menu.
	 */
	@Override
	public void onInterstitialClosed(String cmsZoneName) {
		if(cmsZoneName.equalsIgnoreCase(getString(R.string.cms_back)))
			this.finish();
		else
		{
			suppressResume = true;
			dismissAdOverlay();
		}
		if(adScroller != null)
			adScroller.resume();
	}
	
	public void setSoundEnabled(boolean isOn){
		SoundManager.getInstance(this.getApplicationContext()).setSoundEnabled(isOn);
	}

	public void bindViews() {
		adScroller = (NativeAdsScroller)findViewById(R.id.nativeAdScroller);
		
		player1StarsView = (ImageView) findViewById(R.id.starsEarnedPlayer1);
		player2StarsView = (ImageView) findViewById(R.id.starsEarnedPlayer2);
		containerLayout = (RelativeLayout) findViewById(R.id.container);
		resumeButton = (ImageView) findViewById(R.id.resumeBtn);
		resumeButton.setOnClickListener(clickListener);
		resumeButton.setSoundEffectsEnabled(false);

		restartButton = (ImageView) findViewById(R.id.restartBtn);
		restartButton.setOnClickListener(clickListener);
		restartButton.setSoundEffectsEnabled(false);

		homeButton = (ImageView) findViewById(R.id.homeBtn);
		homeButton.setOnClickListener(clickListener);
		homeButton.setSoundEffectsEnabled(false);

		musicButton = (ImageView) findViewById(R.id.musicBtn);
		musicButton.setOnClickListener(clickListener);
		musicButton.setSoundEffectsEnabled(false);

		soundButton = (ImageView) findViewById(R.id.soundBtn);
		soundButton.setOnClickListener(clickListener);
		soundButton.setSoundEffectsEnabled(false);
		
		cardsContainer = (RelativeLayout) findViewById(R.id.cardsContainer);
		player1Container = (RelativeLayout) findViewById(R.id.p1Container);
		// One typeface loaded from assets is shared by both move counters.
		final Typeface font = Typeface.createFromAsset(getAssets(), "HelveticaRoundedLT-Bold.otf");
		player1MovesText = (TextView) findViewById(R.id.player1Moves);
		player1MovesText.setTypeface(font);
		player1MovesText.setText(String.valueOf(player1Moves));
		player2MovesText = (TextView) findViewById(R.id.player2Moves);
		player2MovesText.setTypeface(font);
		player2MovesText.setText(String.valueOf(player2Moves));
		
		// Must run after levelInfo is set in onCreate.
		turnsMode = levelInfo.getTurnsMode();
		matchCount = 0;
		pauseButton = (ImageView) findViewById(R.id.pauseBtn);
		pauseButton.setSoundEffectsEnabled(false);
		pauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// pendingActions is replaced with a fresh list before the menu opens, matching the
				// back-button path.
				pendingActions = new ArrayList<>();
				pauseGame();
				showMenu();
			}
		});
	}

	boolean firstFocus = true;
	
	/**
	 * The board is built only on the first focus gain, when view heights used by computeCardSize
	 * are known; later focus changes leave the board alone.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstFocus) {
			buildBoard();
			paused = false;
			firstFocus = false;
		}
	}

	/**
	 * Rebuilds the whole grid using the current player's card back. Each card is positioned by its
	 * left and top margins inside a container sized exactly columns by rows cards and centred on
	 * screen. For example, with cardSize 216 the card at row 1, column 2 gets margins 432 and 216.
	 */
	public void buildBoard() {
		cardSize = computeCardSize();
		cardBackResId = getResources().getIdentifier("cards_bg_" + currentPlayer, "drawable", getPackageName());
		
		RelativeLayout.LayoutParams cardsContainerLayoutParams = new RelativeLayout.LayoutParams(cardSize * columns, cardSize * rows);
		cardsContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		cardsContainer.setLayoutParams(cardsContainerLayoutParams);
		
		RelativeLayout.LayoutParams maskLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		maskLayout.setLayoutParams(maskLayoutParams);
		
		// Old cards are unbound and removed before new ones are inflated, so restart and next
		// level do not stack boards.
		unbindDrawables(cardsContainer);
		cardsContainer.removeAllViews();
		
		layoutInflater = LayoutInflater.from(this.getApplicationContext()) ;
		
		// Refills cardIds before the loop reads it at index i*columns+j.
		fillAndShuffleCards();
		for(int i = 0; i < rows; i++){
			for(int j = 0; j < columns; j++){
				cardView = (RelativeLayout) layoutInflater.inflate(R.layout.item_grid_play,  null);
				cardLayoutParams = new RelativeLayout.LayoutParams(cardSize, cardSize);
				cardLayoutParams.setMargins(j*cardSize, i*cardSize, 0, 0);
				cardView.setLayoutParams(cardLayoutParams);
				((FlipImageView)cardView.findViewById(R.id.card)).setInterpolator(new AccelerateDecelerateInterpolator());
				((FlipImageView)cardView.findViewById(R.id.card)).setActivity(this);
                // The back is shown through ImageLoader, and also set as the card's unflipped
                // drawable; the face becomes the flipped drawable.
                ImageLoader.getInstance().displayImage("drawable://" + cardBackResId, ((FlipImageView)cardView.findViewById(R.id.card)));
				((FlipImageView)cardView.findViewById(R.id.card)).setDrawable(getResources().getDrawable(cardBackResId));
				((FlipImageView)cardView.findViewById(R.id.card)).setFlippedDrawable(getResources().getDrawable(cardIds.get(i*columns+j)));
				((FlipImageView)cardView.findViewById(R.id.card)).setTag(cardIds.get(i*columns+j));
				((FlipImageView)cardView.findViewById(R.id.card)).setOnFlipListener(this);
				((FlipImageView)cardView.findViewById(R.id.card)).setIsFlippingEnabled(true);
				((FlipImageView)cardView.findViewById(R.id.card)).setForeverDisableFlipping(false);
				((FlipImageView)cardView.findViewById(R.id.card)).setDuration(200);
				((FlipImageView)cardView.findViewById(R.id.card)).setSoundEffectsEnabled(false);
				
				cardsContainer.addView(cardView);
			}
		}
	}
	
	/**
	 * The list object is reused across boards and only cleared, so it is allocated once.
	 */
	public void fillAndShuffleCards(){
		if(cardIds == null)
			cardIds = new ArrayList<Integer>();
		
		cardIds.clear();
		int lastUsed =  SettingsStore.getInstance(this.getApplicationContext()).getInt("last_used", 1);
		int cardId;
		for(int i=0; i<gameConfig.getPairs(); i++)
		{
		    // Card faces rotate through card_1..card_cardTypeCount across boards. With cardTypeCount
		    // 30, last_used 29 and 4 pairs, the faces are 29, 30, 1, 2 and 3 is stored.
		    cardId = (lastUsed>cardTypeCount) ? 1 : lastUsed;
			lastUsed = cardId + 1;
			// Each face is added twice, so getPairs() counts pairs and the list holds 2 ×
			// getPairs() ids. buildBoard reads index i*columns+j, so rows*columns must not
			// exceed that size.
			cardIds.add(getResources().getIdentifier("card_" + cardId, "drawable", getPackageName()));
			cardIds.add(getResources().getIdentifier("card_" + cardId, "drawable", getPackageName()));
		}
		// Saving the next face index makes the following board continue the rotation rather than
		// repeat the same faces.
		SettingsStore.getInstance(this.getApplicationContext()).putInt("last_used", lastUsed);
		Random random = new Random();  
		// A new unseeded Random gives a different layout on every board.
		Collections.shuffle(cardIds, random); 
	}
	
	public void restartGame(){
		// A pair check still waiting belongs to the old board.
		if(flipHandler != null)
			flipHandler.removeCallbacks(checkMatchRunnable);
		// Full reset: stars, counters and star images are cleared and player 1 starts again,
		// unlike advanceToNextLevel, which keeps stars.
		level = 1;
		player1Stars = player2Stars = clickCount = flippedCount = flippingCount = 0;
		player1StarsView.setImageResource(android.R.color.transparent);
		player2StarsView.setImageResource(android.R.color.transparent);
		currentPlayer = 1;
		player1Moves = player2Moves = matchCount = 0;
		updateCardBackgrounds();
		player1MovesText.setText(String.valueOf(player1Moves));
		player2MovesText.setText(String.valueOf(player2Moves));
		
		buildBoard();
		paused = false;
	}
	
	public void advanceToNextLevel(){
		level++;
		// Alternates the opener: 1 becomes 2 and 2 becomes 1.
		firstPlayer = (firstPlayer%2)+1;
		currentPlayer = firstPlayer;
		clickCount = 0;
		player1Moves = player2Moves = matchCount = 0;
		updateCardBackgrounds();
		// Star images are chosen by count, such as player_1_stars_2 for two stars.
		player1StarsView.setImageResource(this.getResources().getIdentifier("player_1_stars_" + player1Stars, "drawable", this.getPackageName()));
		player2StarsView.setImageResource(this.getResources().getIdentifier("player_2_stars_" + player2Stars, "drawable", this.getPackageName()));
		player1MovesText.setText(String.valueOf(player1Moves));
		player2MovesText.setText(String.valueOf(player2Moves));
		
		turnsMode = levelInfo.getTurnsMode();
		buildBoard();
		paused = false;
	}

	@Override
	public boolean canFlipCard(FlipImageView card) {
		return flippingCount < 2;
	}

	@Override
	public void onCardSelected(FlipImageView card) {
		// A selected card cannot be flipped again until checkMatch re-enables it on a mismatch.
		card.setIsFlippingEnabled(false);
	}

	@Override
	public void onFlipStarted(FlipImageView card) {
		flippingCount++;
		if(card.isFlipped())
			SoundManager.getInstance(this.getApplicationContext()).playSounds(new int[]{R.raw.filp_card});
	}

	/**
	 * The first reveal is remembered. The second sets both cards' unflipped drawable to the
	 * current back and schedules checkMatch after sleep_interval_to_view_cards milliseconds. That
	 * string must parse as an integer.
	 */
	@Override
	public void onCardRevealed(FlipImageView card) {
		flippedCount++;
		if(flippedCount == 1)
			firstCard = card;
		else if(flippedCount == 2){
			secondCard = card;
			secondCard.setDrawable(getResources().getDrawable(cardBackResId));
			firstCard.setDrawable(getResources().getDrawable(cardBackResId));
			flipHandler = new Handler();
			checkMatchRunnable = new Runnable() {
				
				@Override
				public void run() {
					checkMatch();
					// Cleared so restartGame's removeCallbacks is skipped once the check has run.
					flipHandler = null;
				}
			};
			flipHandler.postDelayed(checkMatchRunnable, Integer.valueOf(this.getString(R.string.sleep_interval_to_view_cards)));
		}
	}

	/**
	 * Tags hold the face drawable ids set in buildBoard, so equal tags mean a pair.
	 */
	private void checkMatch() {
		if(((Integer)secondCard.getTag()).intValue() != ((Integer)firstCard.getTag()).intValue()){
			
			// In turns mode 1 the touch-blocking mask is shown while the mismatched pair flips
			// back.
			if(turnsMode == 1)
				maskLayout.setVisibility(View.VISIBLE);
			secondCard.flip(false,true);
			firstCard.flip(false,true);
			
			secondCard.setIsFlippingEnabled(true);
			firstCard.setIsFlippingEnabled(true);
			
			// lastMismatch starts false and is flipped on every mismatch, so the turn passes only
			// on every second mismatch. The first mismatch plays wrong_move and the second
			// switches player and recolours backs; matches leave the flag unchanged.
			if(lastMismatch){
				currentPlayer = (currentPlayer % 2) + 1;
				updateCardBackgrounds();
			}
			else{
				SoundManager.getInstance(this.getApplicationContext()).playSounds(new int[]{R.raw.wrong_move});
			}
			lastMismatch = !lastMismatch;
		}
		else{
			matchCount ++;
			// The sound is chosen from the move count before it is incremented. A player's first
			// match therefore passes 0 and plays cards_guessed4, and the second passes 1 and plays
			// cards_guessed1.
			if(currentPlayer == 1)
				playGuessSound(player1Moves);
			else
				playGuessSound(player2Moves);
			if(currentPlayer == 1){
				player1Moves++;
				player1MovesText.setText(String.valueOf(player1Moves));
			}
			else{
				player2Moves++;
				player2MovesText.setText(String.valueOf(player2Moves));
			}
			
			// Matched cards are locked for good; updateCardBackgrounds also skips them so their
			// faces stay visible.
			secondCard.setForeverDisableFlipping(true);
			firstCard.setForeverDisableFlipping(true);
			
			// The round ends once matches equal the pair count.
			if(matchCount == gameConfig.getPairs()){
				showResultDialog();
			}
		}

		// Clearing these counters lets canFlipCard allow the next two flips.
		firstCard = secondCard = null;
		flippedCount = flippingCount = clickCount = 0;
	}
	
	/**
	 * Counts 1, 2 and 3 get their own sounds; 0 and anything above 3 play cards_guessed4.
	 */
	public void playGuessSound(int numberOfGuesses){
		if(numberOfGuesses == 1){
			SoundManager.getInstance(this.getApplicationContext()).playSounds(new int[]{R.raw.cards_guessed1});
		}
		else if(numberOfGuesses == 2){
			SoundManager.getInstance(this.getApplicationContext()).playSounds(new int[]{R.raw.cards_guessed2});
		}
		else if(numberOfGuesses == 3){
			SoundManager.getInstance(this.getApplicationContext()).playSounds(new int[]{R.raw.cards_guessed3});
		}
		else{
			SoundManager.getInstance(this.getApplicationContext()).playSounds(new int[]{R.raw.cards_guessed4});
		}
	}
	
	/**
	 * Repaints the back of every unmatched card with the current player's back. Children that are
	 * not RelativeLayouts or that lack a card view are skipped.
	 */
	public void updateCardBackgrounds(){
		cardBackResId = getResources().getIdentifier("cards_bg_" + currentPlayer, "drawable", getPackageName());
		for(int i=0; i<cardsContainer.getChildCount(); i++){
			View child = cardsContainer.getChildAt(i);
			
			
			if(!(child instanceof RelativeLayout))
				continue;
			
			if(child.findViewById(R.id.card) == null || ((FlipImageView)child.findViewById(R.id.card)).isForeverDisabled())
				continue;
			
			((FlipImageView)child.findViewById(R.id.card)).setImageResource(cardBackResId);
		}
		cardsContainer.requestLayout();
	}
	
	public void showResultDialog(){
		// The round's higher move count earns a star; on equal counts neither player gains one.
		player1Stars += (player1Moves > player2Moves) ? 1 : 0;
		player2Stars += (player1Moves < player2Moves) ? 1 : 0;
		
		// The dialog's fifth argument is true once either player has three stars, which is also
		// the test the dismiss listener uses to end the match.
		resultDialog = new ResultDialog(this, (player1Moves > player2Moves), player1Stars, player2Stars, Math.max(player1Stars, player2Stars) == 3);
		resultDialog.show();
		resultShowing = true;
				
		resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				resultShowing = false;
				SoundManager.getInstance(getApplicationContext()).playSounds(new int[]{R.raw.popup_exit});
				// At three stars, dialog action 1 restarts and any other action exits. Exiting
				// returns before the level-finished ad, so only restart or next board can show it.
				if(Math.max(player1Stars, player2Stars) == 3){
					if(((ResultDialog)dialog).action == 1)
						restartGame();
					else{
						exitGame();
						return;
					}
				}else
					advanceToNextLevel();
				
				if (CmsHelper.showAd(MultiPlayerActivity.this, MultiPlayerActivity.this.getString(R.string.cms_level_finished))){
			    	UIAplication.interstitialVisible = true;
					// When the ad is shown, the game is paused and interstitialVisible is raised
					// until the ad closes.
					pauseGame();
				}
			}
		});
		
		SoundManager.getInstance(this.getApplicationContext()).playSounds(new int[]{R.raw.level_solved});
	}
	
	/**
	 * Only sets the flag; the menu is shown separately by the callers that need it.
	 */
	public void pauseGame(){
		if(!paused){
			paused = true;
		}
	}
	
	public void resumeGame(){
		paused = false;
	}
	
	@Override
	protected void onStop() {
		pauseGame();
		
		super.onStop();
		if(adScroller != null)
			adScroller.refresh();
	}
	
	@Override
	public void onBackPressed() {
		// Back toggles the pause menu: closing it resumes play, and opening it resets
		// pendingActions and pauses.
		if(paused){
			hideMenu();
			resumeGame();
		}
		else{
			pendingActions = new ArrayList<>();
			showMenu();
			pauseGame();
		}
	}
	
	@Override
	public void onPause() {
		pauseGame();
		super.onPause();
	}
	
	boolean suppressResume = false, resultShowing = false;
	
	@Override
	public void onResume() {
                if(adScroller != null)
                	adScroller.refresh();

		super.onResume();
		
		// The first resume follows launch and shows nothing. Later resumes show the pause menu,
		// unless an ad just closed or the result dialog is up, in which case play resumes; the
		// suppress flag is consumed each time.
		if(!firstResume){
			if(!suppressResume && !resultShowing)
				showMenu();
			else
				resumeGame();
			suppressResume = false;
		}
		firstResume = false;
	}
	
	@Override
	public void onBannerLoaded(String cmsZoneName) {
		// The ad container is emptied before the banner is added, so repeated loads keep a single
		// banner.
		ViewGroup adBanner = CmsHelper.getBannerView(this, this.getString(R.string.cms_banner));
		if(adBanner != null){
			RelativeLayout adContainer = (RelativeLayout)findViewById(R.id.adView);
			adContainer.setVisibility(View.VISIBLE);
			adContainer.removeAllViews();
			adContainer.addView(adBanner);
		}
	}
	
	@Override
	public void onBannerFailed(String cmsZoneName) {
		// The container is hidden on failure so it takes no space.
		RelativeLayout adContainer = (RelativeLayout)findViewById(R.id.adView);
		if(adContainer != null)
			adContainer.setVisibility(View.GONE);
	}


	@Override
	public void onNativeAdsLoaded(String cmsZoneName)
	{
		super.onNativeAdsLoaded(cmsZoneName);
		// Each consumer gets its own shallow copy of nativeAds; the dialog's ad view is only
		// filled while the dialog is showing.
		if(resultDialog != null && resultDialog.isShowing() && resultDialog.getNativeAdView() != null)
			resultDialog.getNativeAdView().loadAds(this, (ArrayList) nativeAds.clone());
		if(adScroller != null && nativeAds != null)
			adScroller.loadAds(this, (ArrayList) nativeAds.clone());
	}
}
