/*
 * Runs the checkout screen for a chosen screening. It shows film, cinema, date, price and seats
 * from the shared state manager, locks the seats on the server, accepts a coupon code or card
 * details, charges the card and records the purchase. Control moves through chains of asynchronous
 * callbacks. onCreateView checks the fiscal server and then calls bloccaPosti with first set, so
 * the seats are locked without paying. The buy button calls sendBtn, which locks the seats if
 * needed and then runs sendPayment, executePayment (skipped when a coupon brings the total to zero
 * or less) and acquistaPosti. The flags blocked, blockedTicketo, paymentOk, first and backpressed
 * are shared by these callbacks and decide whether leaving the screen must first release the seat
 * and coupon locks through sbloccoPosti.
 */
package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MessagePopup;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.SeatMap;
import com.gardalio.helper.api.APICheckFiscalServer;
import com.gardalio.helper.api.APICheckOutCartTicketo;
import com.gardalio.helper.api.APIConfirmCouponTicketo;
import com.gardalio.helper.api.APIExecutePayment;
import com.gardalio.helper.api.APIGetCardEnabled;
import com.gardalio.helper.api.APIGetIdOrdine;
import com.gardalio.helper.api.APILockCouponTicketo;
import com.gardalio.helper.api.APISetAcquistoPostiTkt;
import com.gardalio.helper.api.APISetBloccoPosti;
import com.gardalio.helper.api.APISetSbloccoPosti;
import com.gardalio.helper.api.APIUnlockCouponTicketo;
import com.suru.myp.MonthYearPicker;

import hotchemi.android.rate.AppRate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fragment implements OnDateSetListener, but the card expiry is chosen with a month-year
 * picker and onDateSet has an empty body.
 */
public class AcquistaFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

	private View rootView;
	private ActionBar actionBar;
	/**
	 * prezzo_value is rewritten whenever a coupon is applied or removed. expire holds the "MM
	 * YYYY" text set by the picker, which executePayment later splits on the space.
	 */
	private TextView title, prezzo_value, expire, type;
	private EditText number, titolare, cvv;
	private Button acquista, ticketo_btn;
	private MyStateManager stateManager;
	private MonthYearPicker myp;
	private TextView ticketo_txt;
	private LinearLayout ticketoview;

	/**
	 * blocked is true once the server accepts the seat lock for this session. first is true only
	 * during the automatic lock made when the screen opens, so that lock does not go on to pay.
	 * paymentOk is set after a successful charge so that leaving no longer releases the seats.
	 * blockedTicketo marks a coupon lock that sbloccoPosti must release before the seats.
	 */
	private boolean loaded = false, blocked = false, first = false, paymentOk = false, blockedTicketo=false;
	/**
	 * When set, the callbacks in sbloccoPosti pop this fragment once the seat unlock finishes,
	 * whether it succeeded or failed, and then reset the flag so the pop happens only once.
	 */
	private boolean backpressed = false;
	/**
	 * Holds the IdCarta of the chosen card type, or "0" when the type selector is hidden. sendBtn
	 * refuses a card payment while this is null.
	 */
	private String ccType = null;
	
	/**
	 * Taken from the state manager at creation. bloccaPosti replaces a null value with a random
	 * UUID before the first lock. The same value then identifies the seat lock, the coupon lock,
	 * the unlock and the purchase record, so it must not change between those calls.
	 */
	private String session = null;
	/**
	 * Set by sendPayment from the server's answer. It is sent as the order id in both the payment
	 * and the purchase record, and it is shown to the user if recording the purchase fails.
	 */
	private String idordine = null;
	
	/**
	 * Each entry has "Nome", shown in the card type dialog, and "IdCarta", stored in ccType. It is
	 * filled by getCardEnabled after a successful lock, and only while it is still null or empty.
	 */
	private ArrayList<HashMap<String, String>> cardlist = null;
	/**
	 * Formats prices with exactly two decimals. Callers swap a dot for a comma for display, so 7.5
	 * becomes "7.50" and then "7,50 €".
	 */
	private DecimalFormat nf=new DecimalFormat("0.00");
    /**
     * These flags make showMobilePage("payment") and showMobilePage("confirm") run at most once
     * each per fragment instance, even when several lock attempts succeed.
     */
    private boolean mobileAdvPayLoaded=false;
    private boolean mobileAdvConfLoaded=false;
	
	/**
	 * Fills the summary, wires every control, resets the payment flags and coupon state, and then
	 * starts the fiscal-server check; the initial seat lock runs only if that check succeeds. The
	 * view is returned before any server answer arrives, so every control must tolerate the seats
	 * not yet being locked.
	 */
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_acquista, container, false);
        // Registering for the options menu lets this fragment receive onOptionsItemSelected. That
        // is how the toolbar up arrow reaches the same unlock-then-leave logic as the back key.
        setHasOptionsMenu(true);
    	getActivity().invalidateOptionsMenu();
    	((MainActivity)getActivity()).mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// setStatusBarColor exists only from Lollipop onward, and the system-bar-background flag
		// must be set for the colour to be drawn at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.colorPrimary));
        }
		
		// The state manager lives on the application object, so the film, cinema, event, price and
		// seat selections made on earlier screens are read from it here.
		stateManager = ((DataManager)getActivity().getApplicationContext()).getStateManager();
		session = stateManager.getSession();

		// Each label keeps its text from the layout and gets a colon appended. The matching value
		// is filled only when the state manager holds that key; otherwise it keeps the layout's
		// default text.
		TextView tmp = (TextView)rootView.findViewById(R.id.titolo_label);
		tmp.setText(tmp.getText()+":");
		
		TextView value = (TextView)rootView.findViewById(R.id.titolo_value);
		if (stateManager != null && stateManager.getCurFilm()!=null && stateManager.getCurFilm().get("TitoloFilm")!=null) value.setText(stateManager.getCurFilm().get("TitoloFilm").toUpperCase());
		
		tmp = (TextView)rootView.findViewById(R.id.cinema_label);
		tmp.setText(tmp.getText()+":");
		
		value = (TextView)rootView.findViewById(R.id.cinema_value);
		if (stateManager != null && stateManager.getCurCinema()!=null && stateManager.getCurCinema().get("cinema")!=null) value.setText(stateManager.getCurCinema().get("cinema").toUpperCase());
		
		tmp = (TextView)rootView.findViewById(R.id.data_label);
		tmp.setText(tmp.getText()+":");
		
		value = (TextView)rootView.findViewById(R.id.data_value);
		// Shows the event date and start time joined with " - ", and only when both keys are
		// present.
		if (stateManager != null && stateManager.getCurEvento()!=null && stateManager.getCurEvento().get("sDataSolare")!=null && stateManager.getCurEvento().get("sOraInizio")!=null) value.setText(stateManager.getCurEvento().get("sDataSolare")+" - "+stateManager.getCurEvento().get("sOraInizio"));
		
		tmp = (TextView)rootView.findViewById(R.id.prezzo_label);
		tmp.setText(tmp.getText()+":");
		
		prezzo_value = (TextView)rootView.findViewById(R.id.prezzo_value);
		// Shows the full price before any coupon, in the comma decimal style produced by nf.
		if (stateManager != null) prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",")+" €");
		
		tmp = (TextView)rootView.findViewById(R.id.posti_label);
		tmp.setText(tmp.getText()+":");
		
		TextView posti_value = (TextView)rootView.findViewById(R.id.posti_value);
		
		// Joins the seat ids with " - ", so seats A1 and A2 read "A1 - A2". A null list leaves the
		// field empty.
		ArrayList<SeatMap> posti=stateManager.getCurPosti();
		String tmpseats="";
		if (posti!=null) for (int i=0;i<posti.size(); i++) {
			tmpseats+=posti.get(i).getPosto().get("idposto");
			if (i<posti.size()-1) tmpseats+=" - ";
		}
		posti_value.setText(tmpseats);

        // Touching anywhere outside an edit text hides the soft keyboard; see setupUI.
        setupUI(rootView.findViewById(R.id.scrollview));

		ticketoview = (LinearLayout) rootView.findViewById(R.id.acquista_ticketo);
		// The coupon row is shown only when Constants.HaveTicketo is set. Otherwise the button is
		// unreachable and no promo is ever stored.
		if (Constants.HaveTicketo) ticketoview.setVisibility(View.VISIBLE);
		else ticketoview.setVisibility(View.GONE);

		ticketo_txt = (TextView) rootView.findViewById(R.id.promocode_txt);
		ticketo_btn = (Button) rootView.findViewById(R.id.promocode_btn);
		// The button's own label acts as its state. With the "Verifica" label it checks the typed
		// code on the server, and with the "Cancel" label it drops the applied coupon. An empty
		// field always shows an error first, whatever the label says.
		ticketo_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Focus goes back to the code field twice: once right away, and again when the
				// error dialog is dismissed.
				if (ticketo_txt.getText().length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.InsPrezzoPromozionale))
							.setCancelable(false)
							.setTitle(getString(R.string.Errore))
							.setNegativeButton(getString(R.string.Ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											ticketo_txt.requestFocus();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					ticketo_txt.requestFocus();
				}

				else if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Verifica))) {
					// Asks the server to check the code against the cart. All UI work in both
					// callbacks is posted to the UI thread and skipped when the fragment is no
					// longer attached to an activity.
					new APICheckOutCartTicketo(getActivity(), new APICheckOutCartTicketo.APICheckOutCartTicketoCallback() {
						@Override
						public void onAPICheckOutCartTicketoOk(final HashMap<String, Object> esito) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String titolo = "";
										String text = "";
										// The popup title and message come from Coupon.Promotion's
										// Description and Note, and only when both keys exist.
										// Otherwise the popup shows empty strings.
										if (esito != null && esito.get("Coupon") != null &&
												((HashMap<String, Object>)esito.get("Coupon")).get("Promotion") != null) {

											HashMap<String, Object> couponPromotion = ((HashMap<String, Object>)((HashMap<String, Object>)esito.get("Coupon")).get("Promotion"));

											if (couponPromotion.containsKey("Description") && couponPromotion.containsKey("Note")) {
												titolo = couponPromotion.get("Description").toString();
												text = couponPromotion.get("Note").toString();
											}
										}

										MessagePopup mDialog = MessagePopup.newInstance();
										FragmentTransaction ft = getFragmentManager().beginTransaction();
										Bundle bundle= new Bundle();

										bundle.putString("type", "warning2");
										bundle.putString("title", titolo);
										bundle.putString("message", text);
										bundle.putInt("timeout", 0);

										// Builds the cart from the server's BagItems. For each
										// selected seat, the first item whose SeatId equals the
										// seat's idposto is its match. The seat receives that
										// item's coupon data only if it has both NetPrice and
										// ExtraPrice, but every matched seat joins the cart either
										// way. Seats with no matching item are left out.
										ArrayList<SeatMap> seatsInCart = new ArrayList<SeatMap>();
										if (esito.get("BagItems") != null) {
											ArrayList<HashMap<String, Object>> bagItems = (ArrayList<HashMap<String, Object>>) esito.get("BagItems");
											for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
												SeatMap seat = stateManager.getCurPosti().get(i);
												for (int j = 0; j < bagItems.size(); j++) {
													if (bagItems.get(j).get("SeatId") != null && bagItems.get(j).get("SeatId").toString().equals(seat.getPosto().get("idposto"))) {
														if (bagItems.get(j).get("Ticketo") != null &&
																((HashMap<String, Object>)bagItems.get(j).get("Ticketo")).get("NetPrice") != null &&
																((HashMap<String, Object>)bagItems.get(j).get("Ticketo")).get("ExtraPrice") != null) {
															seat.setTicketo((HashMap<String, Object>)bagItems.get(j).get("Ticketo"));
														}
														seatsInCart.add(seat);
														break;
													}
												}
											}
										}
										// The cart is stored as soon as the server answers, before
										// the user accepts or dismisses the popup.
										stateManager.setCurPostiCart(seatsInCart);

										mDialog.setArguments(bundle);
										mDialog.show(ft, "dialog");
										// Accepting the popup applies the coupon. The other way of
										// dismissing it only clears the typed code, and the button
										// stays in its verify state.
										mDialog.setPopupMessageCallback(new MessagePopup.PopupMessageCallback() {
											@Override
											public void onDismissCallbackOk() {
												if (getActivity() != null) {
													getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// Locks the code field, turns the button into the
															// cancel action, stores the whole server answer as
															// the promo, and restarts the promo total from zero
															// before summing it.
															ticketo_txt.setEnabled(false);
															ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg_disabled));
															ticketo_btn.setBackgroundColor(getResources().getColor(R.color.red_color));
															ticketo_btn.setText(getString(R.string.Cancel));
															stateManager.setPromo(esito);
															stateManager.setCurPrezzoPromo(0);

															if (esito.get("BagItems") != null) {
																ArrayList<HashMap<String, Object>> bagItems = (ArrayList<HashMap<String, Object>>) esito.get("BagItems");
																// The promo total adds NetPrice plus ExtraPrice for
																// each matched seat that has coupon data, and the
																// seat's normal price for a matched seat without it.
																// Unmatched seats add nothing. For example, a seat
																// with NetPrice 4.00 and ExtraPrice 1.00 plus a
																// matched seat priced 8.00 without coupon data gives
																// 13.00.
																for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
																	SeatMap seat = stateManager.getCurPosti().get(i);
																	for (int j = 0; j < bagItems.size(); j++) {
																		if (bagItems.get(j).get("SeatId") != null && bagItems.get(j).get("SeatId").toString().equals(seat.getPosto().get("idposto"))) {
																			if (bagItems.get(j).get("Ticketo") != null &&
																					((HashMap<String, Object>)bagItems.get(j).get("Ticketo")).get("NetPrice") != null &&
																					((HashMap<String, Object>)bagItems.get(j).get("Ticketo")).get("ExtraPrice") != null) {
																				seat.setTicketo((HashMap<String, Object>)bagItems.get(j).get("Ticketo"));
																				// Both values are parsed from their string form, so
																				// a non-numeric value here throws
																				// NumberFormatException inside the UI runnable.
																				float a = Float.parseFloat(((HashMap<String, Object>)bagItems.get(j).get("Ticketo")).get("NetPrice").toString());
																				float b = Float.parseFloat(((HashMap<String, Object>)bagItems.get(j).get("Ticketo")).get("ExtraPrice").toString());
																				stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + (a + b));
																			}
																			else stateManager.setCurPrezzoPromo(stateManager.getCurPrezzoPromo() + seat.price);
																			break;
																		}
																	}
																}
															}

															// Shows the promo price, two spaces, then the full
															// price, and strikes the full price through in
															// black. With "5,00 €" (6 characters) the text is
															// "5,00 €  9,00 €", and both spans cover characters
															// 8 to 14.
															String promo = nf.format(stateManager.getCurPrezzoPromo()).replace(".", ",") + " €";
															String normal = nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €";
															String text = promo + "  " + normal;
															prezzo_value.setText(text, TextView.BufferType.SPANNABLE);

															Spannable spannable = (Spannable) prezzo_value.getText();
															spannable.setSpan(new StrikethroughSpan(), promo.length() + 2, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
															spannable.setSpan(new ForegroundColorSpan(Color.BLACK), promo.length() + 2, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

															// When the coupon covers everything (a promo total
															// of zero or less), the card section is hidden.
															// sendBtn then skips the card checks for the same
															// condition.
															if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) rootView.findViewById(R.id.ccpay).setVisibility(View.GONE);
														}
													});
												}
											}

											@Override
											public void onDismissCallbackOut() {
												if (getActivity() != null) {
													getActivity().runOnUiThread(new Runnable() {
														public void run() {
															ticketo_txt.setText("");
														}
													});
												}
											}
										});
									}
								});
							}
						}

						@Override
						public void onAPICheckOutCartTicketoError(String error) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Any failure checking the code shows the generic server
										// message and clears the code when the dialog is closed.
										String msg = getString(R.string.ServerError);

										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setMessage(msg)
												.setCancelable(false)
												.setTitle(getString(R.string.Errore))
												.setNegativeButton(getString(R.string.Ok),
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();
																ticketo_txt.setText("");
															}
														});
										AlertDialog alert = builder.create();
										alert.show();
									}
								});
							}
						}
					}).getTicketo(ticketo_txt.getText().toString());
				}

				else if (ticketo_txt.getText().length() > 0 && ticketo_btn.getText().toString().equals(getString(R.string.Cancel))) {
					// Undoes the coupon: re-enables the field, restores the label and colour,
					// clears the promo, the cart, the promo total and each seat's coupon data, and
					// shows the full price again.
					ticketo_txt.setText("");
					ticketo_txt.setEnabled(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ticketo_txt.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
					ticketo_btn.setText(getString(R.string.Verifica));
					ticketo_btn.setBackgroundColor(getResources().getColor(R.color.PrimaryTextColor));

					stateManager.setPromo(null);
					stateManager.setCurPostiCart(null);
					stateManager.setCurPrezzoPromo(0);

					for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
						SeatMap seat = stateManager.getCurPosti().get(i);
						seat.setTicketo(null);
					}
					prezzo_value.setText(nf.format(stateManager.getCurPrezzo()).replace(".", ",") + " €");

					// the promo is gone, so the card payment section is needed again
					rootView.findViewById(R.id.ccpay).setVisibility(View.VISIBLE);
				}
			}
		});
		
		type = (TextView)rootView.findViewById(R.id.type);
		// The card type picker opens only when cardlist has entries. Before getCardEnabled has
		// answered, tapping does nothing.
		type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cardlist!=null && cardlist.size()>0) {
					List<String> list = new ArrayList<String>();
					for (int i=0; i<cardlist.size(); i++) {
						list.add(cardlist.get(i).get("Nome"));
					}
			    	final CharSequence[] cards = list.toArray(new String[list.size()]);
			    	
	                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	                builder.setTitle(getString(R.string.ScegliCircuito))
	                .setItems(cards, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	        		    	// The lists are rebuilt in the same order as the dialog items, so
	        		    	// index which selects the IdCarta that belongs to the tapped name.
	        		    	List<String> list = new ArrayList<String>();
	        		    	List<String> list2 = new ArrayList<String>();
	    					for (int i=0; i<cardlist.size(); i++) {
	    						list.add(cardlist.get(i).get("Nome"));
	    						list2.add(cardlist.get(i).get("IdCarta"));
	    					}
	        		    					    					
	    					ccType=list2.get(which);
	    			    	type.setText(list.get(which));
	                    }
	                });
	                AlertDialog alert = builder.create();
	                alert.show();
	                
				}
			}
		});
		
		// When the cinema's circuito_di_pagamento equals the fixed value tested here, no card type
		// is chosen. The selector is hidden and ccType becomes "0", so sendBtn's ccType check
		// still passes.
		if (stateManager.getCurCinemaInfo()!=null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento")!=null && stateManager.getCurCinemaInfo().get("circuito_di_pagamento").equals("NEXI") ) {
			type.setVisibility(View.GONE);
			ccType = "0";
		}

		number = (EditText)rootView.findViewById(R.id.numero);
		titolare = (EditText)rootView.findViewById(R.id.titolare);
		expire = (TextView)rootView.findViewById(R.id.expire);
		// The expiry is set from a month-year picker. The month is padded to two digits (3 becomes
		// "03") and a space separates it from the year. sendBtn requires at least 7 characters,
		// which a two-digit month, a space and a four-digit year give.
		expire.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new picker is built on each tap and kept in myp, so the OK listener can read
				// its selected month and year.
				myp = new MonthYearPicker(getActivity());
				myp.build(new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
			        	int month=myp.getSelectedMonth();   
			        	String strMonth="";
			        	if (month<10) strMonth="0"+month;
			        	else strMonth=""+month;			        	
			        	expire.setText(strMonth+" "+myp.getSelectedYear());
				    }
				}, null);
				
				myp.show();				
			}
		});
		cvv = (EditText)rootView.findViewById(R.id.cvv2);
		
		acquista = (Button)rootView.findViewById(R.id.acquista);
		acquista.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendBtn();
			}
		});
		
        // The root view takes focus so its key listener receives the hardware back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
             @Override
             public boolean onKey(View v, int keyCode, KeyEvent event) {
                  // Pressing back while the seats are locked and unpaid first releases the locks
                  // and leaves from the unlock callback. Otherwise the screen is left at once. The
                  // event is consumed in both cases.
                  if( keyCode == KeyEvent.KEYCODE_BACK ) {
                	  if (blocked && !paymentOk) {
                		  backpressed = true;
                		  sbloccoPosti();
                	  }
                	  else {
                		  stateManager.getCurFragment().popFragment();
                	  }
					  return true;
                  }
                  return false;
             }
        });

        // These are reset before the first lock. first = true stops bloccaPosti from starting a
        // payment when the lock succeeds.
        paymentOk = false;
        blocked = false;
        first = true;

        //clear promo if existing
        stateManager.setPromo(null);
        // Clearing the cart with the promo means no coupon from an earlier checkout carries into
        // this one.
        stateManager.setCurPostiCart(null);

        // The seats are locked only after the fiscal server answers. On failure the generic error
        // is shown, and its OK leaves the screen without any lock having been taken.
        new APICheckFiscalServer(getActivity(), new APICheckFiscalServer.APICheckFiscalServerCallback() {
            @Override
            public void onAPICheckFiscalServerOk(String url) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bloccaPosti();
                        }
                    });
                }
            }

            @Override
            public void onAPICheckFiscalServerError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError(true);
                        }
                    });
                }
            }
        }).checkFiscalServer();

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Shows the up arrow and a custom title view holding the purchase title. The icon is a
        // transparent drawable, so only the custom title is visible.
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar!=null) {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        	actionBar.setCustomView(R.layout.actionbar_title);
        	actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        	actionBar.setDisplayShowTitleEnabled(false);
        	actionBar.setDisplayShowCustomEnabled(true);
        	actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        	
        	TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
        	titleTextView .setText(getString(R.string.Acquista));
        }
    }

    @Override
	public void onResume() {
    	super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);  
    }

    /**
     * Adds no menu items. The options menu is enabled only so that onOptionsItemSelected receives
     * the up arrow.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }
	
	/**
	 * The up arrow follows the same rule as the back key: it releases unpaid locks first and then
	 * leaves, or leaves at once.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
	        case android.R.id.home: {
	        	if (blocked && !paymentOk) {
	        		backpressed = true;
	        		sbloccoPosti();
	        	}
	        	else {
	        		stateManager.getCurFragment().popFragment();
	        	}
	            return true;
	        }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }
    
    /**
     * Chooses between a coupon-only purchase and a card payment. When a coupon leaves a total of
     * zero or less, no card data is checked. Otherwise it needs a card type, at least 16
     * characters of card number, an expiry of at least 7 characters and a CVV of at least 3; the
     * holder name has no length rule. If the seats are not locked yet, it clears first so a
     * successful lock goes straight on to sendPayment. Otherwise it pays at once.
     */
    private void sendBtn() {
    	if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
    		if (!blocked) {
                first = false;
                bloccaPosti();
            }
            else {
                sendPayment();
            }
    	}
    	else if (ccType != null && number.getText() != null && number.getText().length()>=16 && titolare.getText() != null &&
    			expire.getText().length() >= 7 && cvv.getText() != null && cvv.getText().length() >= 3) {
            if (!blocked) {
                first = false;
                bloccaPosti(); 
            }
            else {
            	sendPayment();
            }
    	}
    	else {
			// A missing or too-short field shows one generic message that does not name the field.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.ErrorCCMissing))
					.setCancelable(false)
					.setTitle(getString(R.string.Errore))
					.setNegativeButton(getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
    	}
    }

    /**
     * Locks the selected seats for session. When a coupon is applied but not yet locked, the
     * coupon is locked first and the seats only after that succeeds. Otherwise the seats are
     * locked directly, including when the coupon is still locked from an earlier attempt. After a
     * successful lock it shows the payment page once or loads the card list, and then continues to
     * sendPayment unless first is set.
     */
    private void bloccaPosti() {
        // Makes sure a session id exists before any lock. It is kept in the field because the
        // unlock and the purchase record must send the same value.
        if (session == null) session = UUID.randomUUID().toString();
        if (stateManager.getPromo() != null && !blockedTicketo) {
            new APILockCouponTicketo(getActivity(), new APILockCouponTicketo.APILockCouponTicketoCallback() {
                @Override
                public void onAPILockCouponTicketoOk(HashMap<String, Object> esito) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Recorded as soon as the coupon is locked, so a later
                                // sbloccoPosti releases the coupon before the seats.
                                blockedTicketo = true;

                                new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                                    public void onAPISetBloccoPostiOk(String response) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    blocked = true;

                                                    // For the fixed payment circuit the payment page is
                                                    // shown once. Otherwise the card list is fetched if
                                                    // still missing, and getCardEnabled shows the page
                                                    // once when the list arrives.
                                                    if (stateManager.getCurCinemaInfo() != null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento") != null && stateManager.getCurCinemaInfo().get("circuito_di_pagamento").equals("NEXI")) {
                                                        if (!mobileAdvPayLoaded) {
                                                            ((MainActivity) getActivity()).showMobilePage("payment");
                                                            mobileAdvPayLoaded = true;
                                                        }
                                                    } else {
                                                        if (cardlist == null || cardlist.size() == 0) {
                                                            getCardEnabled();
                                                        }
                                                    }

                                                    // On the initial lock from onCreateView, first is
                                                    // still true and the chain stops here. After a lock
                                                    // started by sendBtn, payment follows at once.
                                                    if (!first) sendPayment();
                                                }
                                            });
                                        }
                                    }

                                    public void onAPISetBloccoPostiError(final String error) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("BLOCCO", error);
                                                    // A failed seat lock leaves blocked false and shows
                                                    // a warning whose OK leaves the screen.
                                                    blocked = false;
                                                    bloccoPostiError();
                                                }
                                            });
                                        }
                                    }
                                }).bloccoPosti(session);
                            }
                        });
                    }
                }

                @Override
                public void onAPILockCouponTicketoError(final String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blockedTicketo = false;

                                // A non-empty server message is shown, and its OK releases the
                                // locks with backpressed set, so the screen closes after the
                                // unlock. A null or empty message releases the locks without
                                // leaving and then shows the generic error, whose OK leaves.
                                if (error != null && !error.equals("")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(error)
                                            .setCancelable(false)
                                            .setTitle(getString(R.string.Errore))
                                            .setNegativeButton(getString(R.string.Ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            backpressed = true;
                                                            sbloccoPosti();
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                else {
                                    sbloccoPosti();
                                    loadError(true);
                                }
                            }
                        });
                    }
                }
            }).lockCoupon(session);
        }
        else {
            // Same seat lock and follow-up as the coupon branch, without a coupon lock in front.
            new APISetBloccoPosti(getActivity(), new APISetBloccoPosti.APISetBloccoPostiCallback() {
                public void onAPISetBloccoPostiOk(String response) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blocked = true;

                                if (stateManager.getCurCinemaInfo()!=null && stateManager.getCurCinemaInfo().containsKey("circuito_di_pagamento") && stateManager.getCurCinemaInfo().get("circuito_di_pagamento")!=null && stateManager.getCurCinemaInfo().get("circuito_di_pagamento").equals("NEXI")) {
                                    if (!mobileAdvPayLoaded) {
                                        ((MainActivity) getActivity()).showMobilePage("payment");
                                        mobileAdvPayLoaded = true;
                                    }
                                }
                                else {
                                    if (cardlist==null || cardlist.size()==0) {
                                        getCardEnabled();
                                    }
                                }

                                if (!first) sendPayment();
                            }
                        });
                    }
                }

                public void onAPISetBloccoPostiError(final String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("BLOCCO", error);
                                blocked = false;
                                bloccoPostiError();
                            }
                        });
                    }
                }
            }).bloccoPosti(session);
        }
    }

    /**
     * Releases the locks held for session. If a coupon is applied and locked, the coupon is
     * unlocked first, and the seats are unlocked next whether or not the coupon unlock succeeded.
     * Otherwise only the seats are unlocked. Only a successful seat unlock clears blocked. Either
     * outcome pops the fragment when backpressed is set.
     */
    private void sbloccoPosti() {
        if (stateManager.getPromo() != null && blockedTicketo) {
            new APIUnlockCouponTicketo(getActivity(), new APIUnlockCouponTicketo.APIUnlockCouponTicketoCallback() {
                @Override
                public void onAPIUnlockCouponTicketoOk(HashMap<String, Object> esito) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // blockedTicketo is cleared on both coupon outcomes, so a failed
                                // coupon unlock is not retried.
                                blockedTicketo = false;

                                new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    public void onAPISetSbloccoPostiOk(String response) {
                                        blocked = false;
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }

                                    public void onAPISetSbloccoPostiError(String error) {
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }
                                }).sbloccoPosti(session);
                            }
                        });
                    }
                }

                @Override
                public void onAPIUnlockCouponTicketoError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blockedTicketo = false;

                                new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                                    public void onAPISetSbloccoPostiOk(String response) {
                                        blocked = false;
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }

                                    public void onAPISetSbloccoPostiError(String error) {
                                        if (backpressed) {
                                            backpressed = false;
                                            stateManager.getCurFragment().popFragment();
                                        }
                                    }
                                }).sbloccoPosti(session);
                            }
                        });
                    }
                }
            }).unlockCoupon(session);
        }
        else {
            // With no coupon lock to release, only the seats are unlocked. On failure blocked
            // stays true, so a later back press tries the unlock again.
            new APISetSbloccoPosti(getActivity(), new APISetSbloccoPosti.APISetSbloccoPostiCallback() {
                public void onAPISetSbloccoPostiOk(String response) {
                    blocked = false;

                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }
                }

                public void onAPISetSbloccoPostiError(String error) {
                    if (backpressed) {
                        backpressed = false;
                        stateManager.getCurFragment().popFragment();
                    }
                }
            }).sbloccoPosti(session);
        }
    }
	
	/**
	 * Loads the card types the server accepts into cardlist for the type picker, and then shows
	 * the payment page once. A failure shows the generic error and leaves the screen.
	 */
	private void getCardEnabled() {
		new APIGetCardEnabled(getActivity(), new APIGetCardEnabled.APIGetCardEnabledCallback() {
			public void onAPIGetCardEnabledOk(final ArrayList<HashMap<String, String>> response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cardlist = response;

                            if (!mobileAdvPayLoaded) {
                                ((MainActivity)getActivity()).showMobilePage("payment");
                                mobileAdvPayLoaded=true;
                            }
                        }
                    });
                }
			}

			public void onAPIGetCardEnabledError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadError(true);
                        }
                    });
                }
			}
		}).getFullData();
	}
	
	/**
	 * Gets a new order id from the server on every call and keeps it in idordine. Coupon-only
	 * purchases then go straight to acquistaPosti with no payment response; all others charge the
	 * card first. If no id can be obtained, the locks are released and the generic error is shown,
	 * but the user stays on the screen. A later press locks again if the unlock cleared blocked.
	 */
	private void sendPayment() {
        new APIGetIdOrdine(getActivity(), new APIGetIdOrdine.APIGetIdOrdineCallback() {
            @Override
            public void onAPIGetIdOrdineOk(String response) {
                // keep the order id returned by the server
                idordine = response;

                if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
                    acquistaPosti(null);
                }
                else {
                    executePayment();
                }
            }

            @Override
            public void onAPIGetIdOrdineError(String error) {
                sbloccoPosti();
                loadError(false);
            }
        }).getIdOrdine();
	}
	
	/**
	 * Builds the card payment request from the form fields and the order id, and sends it.
	 */
	private void executePayment() {
		// Splits the "MM YYYY" expiry: exp[0] is the month, and exp[1].substring(2) drops the
		// first two digits of a four-digit year.
		String exp[]=expire.getText().toString().split(" ");
        	
		List<NameValuePair> params = new ArrayList<NameValuePair>();            		
	    	params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
	    	params.add(new BasicNameValuePair("idOrdine", idordine));
	    	DecimalFormat df = new DecimalFormat("0.00");
	    	// The amount is the promo total whenever a coupon is applied, and the full price
	    	// otherwise. It is formatted with two decimals, and then both separators are removed
	    	// so the value is in hundredths, whichever separator the locale uses. 12.5 becomes
	    	// "12.50" or "12,50", then "1250".
	    	String importo=stateManager.getPromo() != null ? df.format(stateManager.getCurPrezzoPromo()) : df.format(stateManager.getCurPrezzo());
        params.add(new BasicNameValuePair("amount", importo.replace(",", "").replace(".", "")));
    	params.add(new BasicNameValuePair("CC_PAN", number.getText().toString().trim()));
		params.add(new BasicNameValuePair("CC_TITOLARE", titolare.getText().toString().trim()));
		params.add(new BasicNameValuePair("CC_CVV2", cvv.getText().toString().trim()));
		params.add(new BasicNameValuePair("CC_MESE", exp[0]));
		params.add(new BasicNameValuePair("CC_ANNO", exp[1].substring(2)));
		params.add(new BasicNameValuePair("CC_TYPE", ccType));
		// The account username is sent as the email, both here and in the purchase record.
		params.add(new BasicNameValuePair("CC_EMAIL", stateManager.getUsername()));
				
		if (Constants.DEBUG) Log.d("executePayment", "idOrdine: " + idordine);

		new APIExecutePayment(getActivity(), new APIExecutePayment.APIExecutePaymentCallback() {
			public void onAPIExecutePaymentOk(HashMap<String, String> response) {
                // paymentOk is set before the purchase is recorded, so the back key no longer
                // releases the seats after a charge, even if recording fails.
                paymentOk = true;
                acquistaPosti(response);
			}

			public void onAPIExecutePaymentError(String error) {
                // After a failed charge the locks are released if held. backpressed is not set, so
                // the user stays on the screen and can retry, which locks the seats again once
                // blocked has been cleared.
                if (blocked) sbloccoPosti();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.PaymentCCError))
                        .setCancelable(false)
                        .setTitle(getString(R.string.Errore))
                        .setNegativeButton(getString(R.string.Ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
			}
		}).executePayment(params);
	}
	
	/**
	 * Records the purchase with the server. A coupon-only purchase sends the order id as idTrans
	 * and "TICKETO" plus the coupon's CouponId as sCodCC. A card purchase sends IdTrans and PanMD5
	 * from the payment response.
	 */
	private void acquistaPosti(HashMap<String, String> response) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
        params.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
        params.add(new BasicNameValuePair("sSessionId", session));
        params.add(new BasicNameValuePair("iCodSistema", "11"));

        if (stateManager.getPromo() != null && stateManager.getCurPrezzoPromo() <= 0) {
            params.add(new BasicNameValuePair("idTrans", idordine));
            params.add(new BasicNameValuePair("sCodCC", "TICKETO"+stateManager.getPromo().get("CouponId").toString()));
        }
        else if (response != null) {
            params.add(new BasicNameValuePair("idTrans", response.get("IdTrans")));
            params.add(new BasicNameValuePair("sCodCC", response.get("PanMD5")));
        }

        params.add(new BasicNameValuePair("idOrdine", idordine));
        params.add(new BasicNameValuePair("sNominativo", titolare.getText().toString().trim()));
        params.add(new BasicNameValuePair("sEmail", stateManager.getUsername()));
        params.add(new BasicNameValuePair("trackid", "11"));
        params.add(new BasicNameValuePair("web_box", "00"));
        params.add(new BasicNameValuePair("web_operator", "00"));

        String tmp = "";
        // Each seat is written as idposto[idbiglietto]; and the final semicolon is cut off. Seats
        // A1 with ticket 3 and A2 with ticket 4 give "A1[3];A2[4]".
        for (int i=0; i<stateManager.getCurPosti().size(); i++) {
            SeatMap seat = stateManager.getCurPosti().get(i);
            tmp += seat.getPosto().get("idposto") + "[" + seat.idbiglietto + "];";
        }
        String elencoPosti=tmp.substring(0,tmp.length()-1);
        params.add(new BasicNameValuePair("elencoPosti", elencoPosti));

        new APISetAcquistoPostiTkt(getActivity(), new APISetAcquistoPostiTkt.APISetAcquistoPostiTktCallback() {
            public void onAPISetAcquistoPostiTktOk(final HashMap<String, Object> esito) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With a coupon, the coupon is confirmed on the server. The success
                            // dialog appears whether that confirmation succeeds or fails, because
                            // the purchase has already been recorded.
                            if (stateManager.getPromo() != null) {
                                new APIConfirmCouponTicketo(getActivity(), new APIConfirmCouponTicketo.APIConfirmCouponTicketoCallback() {
                                    public void onAPIConfirmCouponTicketoOk(HashMap<String, Object> response) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk))
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok),
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.cancel();
                                                                            ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);

                                                                            if (getActivity() != null) {
                                                                                AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                                            }

                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));

                                                                            if (Constants.SingleCinema) {
                                                                                MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
                                                                                fragment.setArguments(bundle);
                                                                                stateManager.getCurFragment().replaceFragment(fragment, false);
                                                                            }
                                                                            else {
                                                                                TicketsFragment newFragment = new TicketsFragment();
                                                                                newFragment.setArguments(bundle);
                                                                                stateManager.getCurFragment().replaceFragment(newFragment, false);
                                                                            }

                                                                        }
                                                                    });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onAPIConfirmCouponTicketoError(String error) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setMessage(getString(R.string.PaymentOk))
                                                            .setCancelable(false)
                                                            .setTitle(getString(R.string.Conferma))
                                                            .setNegativeButton(getString(R.string.Ok),
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.cancel();
                                                                            ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);

                                                                            if (getActivity() != null) {
                                                                                AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                                            }

                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));

                                                                            if (Constants.SingleCinema) {
                                                                                MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
                                                                                fragment.setArguments(bundle);
                                                                                stateManager.getCurFragment().replaceFragment(fragment, false);
                                                                            }
                                                                            else {
                                                                                TicketsFragment newFragment = new TicketsFragment();
                                                                                newFragment.setArguments(bundle);
                                                                                stateManager.getCurFragment().replaceFragment(newFragment, false);
                                                                            }

                                                                        }
                                                                    });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                }
                                            });
                                        }
                                    }
                                }).confirmCoupon();
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.PaymentOk))
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.Conferma))
                                        .setNegativeButton(getString(R.string.Ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        ((MainActivity) getActivity()).mTabHost.setCurrentTab(3);

                                                        if (getActivity() != null) {
                                                            AppRate.showRateDialogIfMeetsConditions(getActivity());
                                                        }

                                                        Bundle bundle = new Bundle();
                                                        bundle.putSerializable("cinema", stateManager.getCurCinema().get("id_cinema"));

                                                        if (Constants.SingleCinema) {
                                                            MyPrenotazioniFragment fragment = new MyPrenotazioniFragment();
                                                            fragment.setArguments(bundle);
                                                            stateManager.getCurFragment().replaceFragment(fragment, false);
                                                        }
                                                        else {
                                                            TicketsFragment newFragment = new TicketsFragment();
                                                            newFragment.setArguments(bundle);
                                                            stateManager.getCurFragment().replaceFragment(newFragment, false);
                                                        }

                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();

                                // The confirmation page is shown once, and only on the path
                                // without a coupon.
                                if (!mobileAdvConfLoaded) {
                                    ((MainActivity)getActivity()).showMobilePage("confirm");
                                    mobileAdvConfLoaded=true;
                                }
                            }
                        }
                    });
                }
            }

            // When recording the purchase fails, the message includes the order id so the user can
            // quote it. OK leaves the screen without unlocking the seats.
            public void onAPISetAcquistoPostiTktError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(getString(R.string.PaymentErrorOrdine)+" "+idordine)
									.setCancelable(false)
									.setTitle(getString(R.string.Errore))
									.setNegativeButton(getString(R.string.Ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
													stateManager.getCurFragment().popFragment();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
                }
				
			}
		}).acquistaPosti(params);
	}
	
	/**
	 * Shown when the seat lock fails. OK leaves the screen.
	 */
	private void bloccoPostiError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.BloccoError))
				.setCancelable(false)
				.setTitle(getString(R.string.Attenzione))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								stateManager.getCurFragment().popFragment();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows the generic server error. withback decides whether OK also leaves the screen;
	 * sendPayment passes false so the user can try again.
	 */
	private void loadError(final boolean withback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (withback) {
									stateManager.getCurFragment().popFragment();
								}
							}
						});
		AlertDialog alert = builder.create();
		alert.show();		
	}

    /**
     * Walks the view tree recursively and gives every view that is not an EditText a touch
     * listener that hides the keyboard. Returning false leaves the touch unconsumed, so buttons
     * and scrolling still work. Containers get the listener too, and their children are visited in
     * turn.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyb();
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i=0; i<((ViewGroup)view).getChildCount(); i++) {
                setupUI(((ViewGroup)view).getChildAt(i));
            }
        }
    }

    /**
     * Any exception is ignored, for example when no view has focus and getCurrentFocus returns
     * null.
     */
    private void hideKeyb() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) { }
    }
    
}
