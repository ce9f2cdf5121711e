/*
 * Binds the current user's payment cards to a list, plus one extra row for entering a new card,
 * and handles adding, deleting and choosing the default card. Positions map to cards through
 * cardIDs, a list built from the card map's keys, and defaultCardPos marks which position shows
 * the default badge. In the add row, text watchers format the number and move focus from number to
 * expiry to CVV; the CVV action tokenizes the card with Stripe and passes the token to
 * TokenizeCardOperation. Each successful add or delete ends in GetCardsOperation, whose callback
 * reloads the map, rebuilds cardIDs and recomputes the default position.
 */
package com.lanmeno.android.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.asyncTasks.DeleteCardOperation;
import com.lanmeno.android.asyncTasks.DeleteCardOperation.DeleteCardListener;
import com.lanmeno.android.asyncTasks.GetCardsOperation;
import com.lanmeno.android.asyncTasks.GetCardsOperation.OnGetCardsListener;
import com.lanmeno.android.asyncTasks.TokenizeCardOperation;
import com.lanmeno.android.asyncTasks.TokenizeCardOperation.OnTokenizeCardListener;
import com.lanmeno.android.asyncTasks.UpdateDefaultCardOperation;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentsAdapter extends BaseAdapter implements OnTokenizeCardListener, OnGetCardsListener, DeleteCardListener {

	AzulApp app;
	AzulMainActivity activity;
	Typeface font;
	/**
	 * Cards keyed by card id; row order comes from cardIDs, which follows the map's key iteration
	 * order, so positions are not tied to any sort.
	 */
	HashMap<Integer, PaymentCard> cards;
	ArrayList<Integer> cardIDs;
	/**
	 * A list position, not a card id; 0 is also the fallback when no card matches the user's
	 * default id.
	 */
	int defaultCardPos = 0;
	/**
	 * Told the new card count after each reload, from onGetCardsSuccess.
	 */
	OnDatasetChangedListener datasetListener;

	//interface whereby the caller can be called back after a card add finishes.
	public static interface OnPaymentAddFinishListener {
		public void onPaymentAddFinishSuccess(); 
		public void onPaymentAddFinishFailure(); 
	}

	/**
	 * Reads the card map from the current user, so the user must already be loaded; the dialogs
	 * are built once here and reused by every row and by both the add and delete paths.
	 */
	public PaymentsAdapter(AzulApp app, AzulMainActivity context, Typeface font, OnDatasetChangedListener datasetListener) {
		super();
		cards = app.getCurrentUser().getCards();
		cardIDs = new ArrayList<Integer>(cards.keySet());
		this.app = app;
		this.activity = context;
		this.font = font;
		this.datasetListener = datasetListener;
		// Static, so every adapter instance shares the colors set by the most recent construction.
		RED = app.getResources().getColor(R.color.red);
		GRAY = app.getResources().getColor(R.color.gray_slate);
		
		int defaultID = app.getCurrentUser().getDefaultCardId();
		
		// Finds the position whose id equals the user's default id; the Integer key is unboxed, so
		// this compares values, and if nothing matches defaultCardPos stays 0.
		for (int k = 0; k < cardIDs.size(); k++) {
			if (cardIDs.get(k) == defaultID) {
				defaultCardPos = k;
				break;
			}
		}
		
		addingDialog = new ProgressDialog(context);
		addingDialog.setMessage("Adding your card, please wait...");
		errorDialog = new AlertDialog.Builder(context)
				.setTitle("Error")
				.setMessage("We were unable to add your card. Please check your connection and try again.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// Redraws the list after an error so recycled rows are rebound with their
					// fields reset.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						notifyDataSetChanged();
					}
				})
				.create();
		deleteConfirmDialog = new AlertDialog.Builder(context)
				.setTitle("Are you sure?")
				.setMessage("Are you sure you want to delete this card?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					// deleteCard acts on cardToDelete, which a row's delete icon sets just before
					// showing this dialog.
					public void onClick(DialogInterface dialog, int which) {
						deleteCard();
						dialog.dismiss();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// Fetched once; when non-null, every successful reload reports success to it and navigates
		// back.
		listener = DataStore.getInstance().getAddCardFinishListener();
	}

	public int getCount() {
		return cards.size() + 1; // +1 for "Add New Card"
	}

	public Object getItem(int position) {
		// The add row has no card and yields null, so callers that cast the result must stay below
		// cardIDs.size().
		return position >= cardIDs.size() ? null : cards.get(cardIDs.get(position));
	}

	public long getItemId(int position) {
		return position;
	}

	public static int RED, GRAY;
	/**
	 * Pre-edit text length written in beforeTextChanged by both the number and the expiry
	 * watchers; each field's callback overwrites it before its own afterTextChanged reads it.
	 */
	int beforeLength;
	/**
	 * Set by a row's delete icon and read by deleteCard after confirmation.
	 */
	PaymentCard cardToDelete;
	/**
	 * One progress dialog serves both adding and deleting; each path sets its message before
	 * showing it.
	 */
	ProgressDialog addingDialog;
	AlertDialog errorDialog;
	AlertDialog deleteConfirmDialog;
	OnPaymentAddFinishListener listener;
	
	public interface OnDatasetChangedListener {
		public void onDatasetChanged(int size);
	}

	/**
	 * Rows are recycled, so every bind first resets colors and text and then sets up either the
	 * add row or a saved-card row.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.list_item_card, parent, false);
		}
		
		final LinearLayout editableP1 = (LinearLayout) convertView.findViewById(R.id.ll_carditem_editable_p1);
		final LinearLayout editableP2 = (LinearLayout) convertView.findViewById(R.id.ll_carditem_editable_p2);
		final RelativeLayout viewable = (RelativeLayout) convertView.findViewById(R.id.rl_carditem_viewable);
		final ImageView cardIO = (ImageView) convertView.findViewById(R.id.iv_carditem_cardio);
		final ImageView cancel = (ImageView) convertView.findViewById(R.id.iv_carditem_cancel);
		final ImageView delete = (ImageView) convertView.findViewById(R.id.iv_carditem_delete);
		final ImageView defaultCard = (ImageView) convertView.findViewById(R.id.iv_carditem_default);
		final TextView lastFour = (TextView) convertView.findViewById(R.id.tv_carditem_lastfour_p2);
		final EditText expiry = (EditText) convertView.findViewById(R.id.et_carditem_date);
		final EditText cvv = (EditText) convertView.findViewById(R.id.et_carditem_cvv);
		final ImageView cardIcon = (ImageView) convertView.findViewById(R.id.iv_carditem_card_type);
		final EditText cardNumber = (EditText) convertView.findViewById(R.id.et_carditem_number);

		
		// Resetting to gray clears any red left on a recycled row by a failed attempt.
		lastFour.setTextColor(GRAY);
		expiry.setTextColor(GRAY);
		cvv.setTextColor(GRAY);
		cardNumber.setTextColor(GRAY);
		
		// These setText calls fire watchers still attached from an earlier bind; both watchers act
		// only on nonempty or growing text, so clearing triggers nothing there.
		cardNumber.setText("");
		cardNumber.setHint("Add New Card");
		expiry.setText("");
		cvv.setText("");
		
		// Any position at or past the card count is the add row; getCount makes that exactly one
		// position.
		if (position >= cards.size()) {
			//add new card layout
			cardIO.setVisibility(View.VISIBLE);
			defaultCard.setVisibility(View.GONE);
			editableP1.setVisibility(View.VISIBLE);
			editableP2.setVisibility(View.GONE);
			viewable.setVisibility(View.GONE);
			cancel.setVisibility(View.INVISIBLE);
			cancel.setClickable(false);
			delete.setVisibility(View.GONE);
			cardIcon.setImageResource(R.drawable.payments_generic_icon);
			
			if (font != null) {
				lastFour.setTypeface(font);
				cvv.setTypeface(font);
				expiry.setTypeface(font);
				cardNumber.setTypeface(font);
			}
			
			// Tapping the last-four label on the expiry and CVV panel returns to editing the full
			// number.
			lastFour.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					editableP1.setVisibility(View.VISIBLE);
					editableP2.setVisibility(View.GONE);
					cardIcon.setImageResource(R.drawable.payments_generic_icon);
					lastFour.clearFocus();
					expiry.clearFocus();
					cvv.clearFocus();
					cardNumber.requestFocus();
				}
			});
			
			cardIO.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.startCardIOActivity(PaymentsAdapter.this);
				}
			});

			// Clears all fields and returns the add row to its collapsed, number-only state.
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					cardNumber.setText("");
					lastFour.setText("");
					cvv.setText("");
					expiry.setText("");
					cardNumber.setHint("Add New Card");
					
					editableP1.setVisibility(View.VISIBLE);
					editableP2.setVisibility(View.GONE);
					viewable.setVisibility(View.GONE);
					cardIcon.setImageResource(R.drawable.payments_generic_icon);
					
					cardNumber.clearFocus();
					lastFour.clearFocus();
					expiry.clearFocus();
					cvv.clearFocus();
					
					
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					View v2 = activity.getCurrentFocus();
					// The cancel icon is hidden only when some view still holds focus, inside the
					// same branch that hides the keyboard.
					if (v2 != null) {
						inputManager.hideSoftInputFromWindow(v2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						cancel.setVisibility(View.INVISIBLE);
						cancel.setClickable(false);
					}
				}
			});
			
			// Focus on the number field swaps in the digit-group placeholder and makes the cancel
			// icon usable.
			cardNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						cardNumber.setHint("0000 0000 0000 0000");
						cancel.setVisibility(View.VISIBLE);
						cancel.setClickable(true);
					}
				}
			});
			
			// setWatcher replaces the watcher left by an earlier bind, so a recycled row never
			// runs two number watchers.
			setWatcher(cardNumber, new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					// Regroups digits into fours whenever the length changed; the setText below
					// re-enters this watcher, and the pass ends once a rewrite leaves the length
					// unchanged, because neither branch then runs.
					String num = cardNumber.getText().toString();
					String numNoSpace = num.replaceAll(" ", "");
					if (num.length() != 0) {
						int pos = cardNumber.getSelectionStart();
						
						int x = 4;
						// Growing text: digits 12345 become "1234 5", and 1234 becomes "1234 "
						// with the cursor moved past the new space.
						if(beforeLength < num.length()){
							num = "";
							for (x = 4; x < numNoSpace.length(); x+=4){
									num += numNoSpace.substring(x-4,x) + " ";
							}
							num+= numNoSpace.substring(x-4);
	
							if (numNoSpace.length() % 4 == 0 && numNoSpace.length() != 0) {
								num += " ";
								pos++;
							}
	
							// Sixteen digits give 19 characters plus a trailing space, so 20 is
							// the longest text kept; the cursor is clamped to the new length.
							cardNumber.setText( num.length() > 20 ? num.substring(0, 20) : num);
							cardNumber.setSelection(pos > cardNumber.getText().length() ? cardNumber.getText().length() : pos);
						} else if(beforeLength > num.length()){
							num = "";
							for (x = 4; x < numNoSpace.length(); x+=4){
								num += numNoSpace.substring(x-4,x) + " ";
							}
							num+= numNoSpace.substring(x-4);
							if (numNoSpace.length() < 16 && numNoSpace.length() % 4 == 0) {
								num += " ";
							}
							
							cardNumber.setText(num);
							cardNumber.setSelection((pos < 0 ||  pos >= num.length()) ? num.length() : pos);
						}
						// At 15 or 16 digits the number is checked with a Stripe Card built with
						// placeholder expiry and CVC, since only the number matters here.
						if (numNoSpace.length() == 16 || numNoSpace.length() == 15) {
							//validate
							final Card card = new Card(numNoSpace, 1, 2010, "123");
							if (card.validateNumber())  {
								// A valid 15-digit number advances only if its type is American
								// Express; otherwise the row waits for another digit.
								if (numNoSpace.length() == 15) {
									if (!card.getType().toLowerCase().replaceAll(" ", "").equals("americanexpress")) {
										return;
									}
								}
								
								//move on to the expiry and CVV fields
								editableP1.setVisibility(View.GONE);
								editableP2.setVisibility(View.VISIBLE);
								viewable.setVisibility(View.GONE);
								lastFour.setText(numNoSpace.substring(numNoSpace.length() - 4));
								cardIcon.setImageResource(getCardTypeResource(card));
								cardNumber.clearFocus();
								expiry.requestFocus();
							} else {
								// Only an invalid 16-digit number turns red; an invalid 15-digit
								// one may still be short a digit.
								if (numNoSpace.length() > 15) {
									cardNumber.setTextColor(RED);
								} 
							}
						}
					}
				}
				

				// Records the length that afterTextChanged compares against to tell typing from
				// deleting.
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					beforeLength = s.length();	
				}
			});
			
			
			setWatcher(expiry, new TextWatcher() {

				public void afterTextChanged(Editable s) {
					// Inserts the slash after the second month digit: going from 1 to 12 gives
					// 12/. The append re-enters the watcher with beforeLength 2, so nothing more
					// happens.
					if(beforeLength == 1 && s.length() > beforeLength && !s.toString().contains("/")){
				         s.append("/");
					} 
					// Going from four to five characters, as 12/2 to 12/25, completes MM/YY and
					// moves focus to the CVV field.
					if (beforeLength == 4 && beforeLength < s.length() && !s.toString().endsWith("/")) {
						expiry.clearFocus();
						cvv.requestFocus();
					}
				}

				public void beforeTextChanged(CharSequence text, int start, int count,
						int after) {		
					beforeLength = text.length();
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}			
		    });
			
			// The keyboard's next or enter action advances on any valid number of at least 13
			// digits, unlike the watcher, which waits for 15 or 16.
			cardNumber.setOnEditorActionListener(new OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == R.id.card_number_next ||
							actionId == EditorInfo.IME_NULL ||
							actionId == EditorInfo.IME_ACTION_DONE ||
							actionId == EditorInfo.IME_ACTION_NEXT ||
							(event != null
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						
						// Strips every non-digit, including the grouping spaces.
						String ccn = cardNumber.getText().toString().replaceAll("[^\\d]+", "");
						final Card card = new Card(ccn, 1, 2010, "123");
						if (ccn.length() >= 13 && card.validateNumber())  {

							//move on to the expiry and CVV fields
							editableP1.setVisibility(View.GONE);
							editableP2.setVisibility(View.VISIBLE);
							lastFour.setText(ccn.substring(ccn.length() - 4));
							cardIcon.setImageResource(getCardTypeResource(card));
							cardNumber.clearFocus();
							expiry.requestFocus();
							
						} else {
							cardNumber.setTextColor(RED);
						}
						
						// Consumes the action whether or not the number passed.
						return true;
					}
					return false;
				}
			});
			
			cvv.setOnEditorActionListener(new OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Submitting from the CVV field validates expiry and CVC and, if both pass,
					// starts tokenization.
					if (actionId == R.id.card_item_add ||
							actionId == EditorInfo.IME_NULL ||
							actionId == EditorInfo.IME_ACTION_DONE ||
							actionId == EditorInfo.IME_ACTION_GO ||
							(event != null
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						
						String cnum = cardNumber.getText().toString().replaceAll("[^\\d]+", "");
						String expiryDate = expiry.getText().toString();
						int month = 1;
						int year = 2000;
						// Only digits-slash-digits is parsed; anything else falls back to month 1
						// of 2000, so a malformed entry still reaches validateExpiryDate instead
						// of failing to parse.
						if (expiryDate.matches("\\d+/\\d+")) {
							String[] parts = expiryDate.split("/");
							month = Integer.parseInt(parts[0]);
							year = Integer.parseInt(parts[1]);
						} else {
							month = 1;
							year = 2000;
						}
						// Only expiry and CVC are checked here; the panel holding these fields is
						// shown only after one of the number checks above passed.
						Card card = new Card(cnum, month, year, cvv.getText().toString());
						boolean error = false;
						if (!card.validateExpiryDate()) {
							error = true;
							expiry.setTextColor(RED);
						}
						if (!card.validateCVC()) {
							error = true;
							cvv.setTextColor(RED);
						}
						// The network steps run asynchronously; the progress dialog stays up until
						// the Stripe error callback, onTokenizeCardError, onGetCardsSuccess or
						// onGetCardsError dismisses it.
						if (!error) {
							addingDialog.setMessage("Adding your card, please wait...");
							addingDialog.show();
							// On success the token id goes to TokenizeCardOperation, which reports
							// back through this adapter's onTokenizeCard methods.
							app.getStripe().createToken(card, new TokenCallback() {
								
								public void onSuccess(Token token) {
									TokenizeCardOperation tokenOp = new TokenizeCardOperation(app, token.getId(), PaymentsAdapter.this);
									tokenOp.execute(new String[0]);
								}
								
								public void onError(Exception error) {
									addingDialog.dismiss();
									errorDialog.setMessage("We were unable to add your card. Please verify your card information.");
									errorDialog.show();
								}
							});
							cvv.clearFocus();
							expiry.clearFocus();
							
							InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							View v2 = activity.getCurrentFocus();
							if (v2 == null)
							{
								return true;
							}
							else
							{
								inputManager.hideSoftInputFromWindow(v2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								return true;
							}
						}

						// Invalid input also consumes the action, leaving the red fields for the
						// user to correct.
						return true;
					}
					return false;
				}
			});

		} else {
			editableP1.setVisibility(View.GONE);
			editableP2.setVisibility(View.GONE);
			viewable.setVisibility(View.VISIBLE);
			cardIO.setVisibility(View.GONE);
			delete.setVisibility(View.VISIBLE);
			defaultCard.setVisibility(View.VISIBLE);
			// Resource 0 clears the image, so only the default position shows the badge.
			defaultCard.setImageResource(position == defaultCardPos ? R.drawable.payments_default : 0);
			
			cardNumber.setHint("Add New Card");
			cardNumber.setText("");
			lastFour.setText("");
			cvv.setText("");
			expiry.setText("");
			
			// This branch only runs below the card count, so getItem returns a card here, not
			// null.
			final PaymentCard card = (PaymentCard) getItem(position);
			final TextView lastFourViewable = (TextView) convertView.findViewById(R.id.tv_carditem_lastfour_p3);
			lastFourViewable.setText("* " + card.getLastFour());
			if (font != null) {
				lastFourViewable.setTypeface(font);
			}
			cardIcon.setImageResource(getCardTypeResource(card));
			
			// The card is looked up at tap time and held in cardToDelete until the confirmation
			// dialog is answered.
			delete.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					cardToDelete = (PaymentCard) getItem(position);
					deleteConfirmDialog.show();
				}
			});
			
			// Both the badge and the last-four label open the default-card prompt.
			defaultCard.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					showDefaultCardDialog(position);
				}
			});

			lastFourViewable.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					showDefaultCardDialog(position);
				}
			});
			
		}
		
		
		return convertView;
	}
	
	/**
	 * Does nothing when the row already is the default; otherwise asks first and redraws so the
	 * badge moves.
	 */
	public void showDefaultCardDialog(final int position) {
		if (position != defaultCardPos) {
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setMessage("Do you want to change your default payment method?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							changeDefaultCardPos(position);
							notifyDataSetChanged();
							
							dialog.dismiss();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
		
			dialog.show();
		}
	}
	
	/**
	 * Moves the position first, then, only if a card exists there, saves its id on the user and
	 * starts UpdateDefaultCardOperation; with no cards, position 0 is the add row and nothing is
	 * sent.
	 */
	private void changeDefaultCardPos(int position) {
		defaultCardPos = position;
		if (getItem(position) != null) {
			int defaultID = ((PaymentCard) getItem(position)).getCardId();
			activity.application.getCurrentUser().setDefaultCardId(defaultID);
			new UpdateDefaultCardOperation(app, activity, defaultID).execute(new Void[0]);
		}
	}

	/**
	 * The new card becomes the default before the list is refetched, so the reload places the
	 * badge on it.
	 */
	public void onTokenizeCardSuccess(int cardId) {
		app.getCurrentUser().setDefaultCardId(cardId);
		new GetCardsOperation(app, this).execute(new String[0]);
	}

	public void onTokenizeCardError(String error) {
		addingDialog.dismiss();
		errorDialog.setMessage(error);
		errorDialog.show();
	}

	/**
	 * Last step of every successful add or delete: stores the fetched map, rebuilds cardIDs from
	 * it, redraws and dismisses the progress dialog.
	 */
	public void onGetCardsSuccess(HashMap<Integer, PaymentCard> paymentCards) {
		app.getCurrentUser().setPaymentCards(paymentCards);
		
		// Reload the card list from the current user.
		
		cards = app.getCurrentUser().getCards();
		cardIDs = new ArrayList<Integer>(cards.keySet());

		notifyDataSetChanged();
		addingDialog.dismiss();
		
		// Finds the default id in the new order; changeDefaultCardPos then also sends the default
		// to the server, even when it is unchanged.
		int defaultID = app.getCurrentUser().getDefaultCardId();
		boolean noDefault = true;
		for (int k = 0; k < cardIDs.size(); k++) {
			if (((PaymentCard)getItem(k)).getCardId() == defaultID) {
				changeDefaultCardPos(k);
				noDefault = false;
				break;
			}
		}
		
		// If the default card is gone, for instance after deleting it, the first position becomes
		// default.
		if (noDefault) {
			changeDefaultCardPos(0);
		}
		
		// Because deletes also finish here, the finish listener and the back navigation run after
		// a delete as well.
		if (listener != null) {
			listener.onPaymentAddFinishSuccess();
			activity.onBackPressed();
		}
		
		// Reports the count of the fetched map, which is the row count minus the add row.
		if (datasetListener != null) {
			datasetListener.onDatasetChanged(paymentCards.size());
		}
	}

	public void onGetCardsError(String error) {
		addingDialog.dismiss();
		errorDialog.setMessage(error);
		errorDialog.show();
	}

	/**
	 * Tokenizes a card supplied from outside the rows and then follows the same path as the CVV
	 * action; no local validation is done first.
	 */
	public void addCard(String cardNum, int month, int year, String cvc) {
		final Card card = new Card(cardNum, month, year, cvc);
		addingDialog.setMessage("Adding your card, please wait...");
		addingDialog.show();
		app.getStripe().createToken(card, new TokenCallback() {
			
			public void onSuccess(Token token) {
				TokenizeCardOperation tokenOp = new TokenizeCardOperation(app, token.getId(), PaymentsAdapter.this);
				tokenOp.execute(new String[0]);
			}
			
			public void onError(Exception error) {
				addingDialog.dismiss();
				errorDialog.setMessage("We were unable to add your card. Please check your connection and try again.");
				errorDialog.show();
			}
		});
	}
	
	/**
	 * When the card being deleted is the default, position 0 becomes default before the request
	 * goes out; the comparison is by reference, which matches because both objects come from the
	 * same card map.
	 */
	public void deleteCard() {
		addingDialog.setMessage("Deleting your card...");
		addingDialog.show();
		
		if (getItem(defaultCardPos) == cardToDelete) {
			changeDefaultCardPos(0);
		}
		
		new DeleteCardOperation(cardToDelete, app, this).execute(new String[0]);
	}

	/**
	 * onGetCardsSuccess then finishes the delete and dismisses the progress dialog.
	 */
	public void onDeleteCardSuccess() {
		new GetCardsOperation(app, this).execute(new String[0]);
	}

	public void onDeleteCardError(String error) {
		addingDialog.dismiss();
		errorDialog.setMessage(error);
		errorDialog.show();
	}
	
	/**
	 * Keeps the active watcher in the field's tag under the field's own id, so rebinding a
	 * recycled row removes the earlier watcher before adding the new one.
	 */
	private void setWatcher(EditText field, TextWatcher watcher) {
		Object old = field.getTag(field.getId());
		if (old instanceof TextWatcher) {
			field.removeTextChangedListener((TextWatcher) old);
		}
		field.setTag(field.getId(), watcher);
		field.addTextChangedListener(watcher);
	}
	
	private int getCardTypeResource(PaymentCard card) {
		return getCardTypeResource(card.getCardType());
	}
	
	private int getCardTypeResource(Card card) {
		return getCardTypeResource(card.getType());
	}
	
	/**
	 * Lowercases and drops spaces, so "American Express" matches americanexpress.
	 */
	private int getCardTypeResource(String type) {
		type = type.toLowerCase().replaceAll(" ", "");
		
		if ("americanexpress".equals(type)) {
			return R.drawable.payments_amex_icon;
		} else if ("dinersclub".equals(type)) {
			return R.drawable.payments_dinersclub_icon;
		} else if ("discover".equals(type)) {
			return R.drawable.payments_discover_icon;
		} else if ("jcb".equals(type)) {
			return R.drawable.payments_jcb_icon;
		} else if ("mastercard".equals(type)) {
			return R.drawable.payments_mastercard_icon;
		} else if ("visa".equals(type)) {
			return R.drawable.payments_visa_icon;
		}
		
		// Unmatched types fall back to the generic icon.
		return R.drawable.payments_generic_icon;
	}
}
