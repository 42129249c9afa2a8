/*
 * Holds the purchase in progress as plain fields that screens and API clients read and write
 * directly, with no checks or defaults beyond zero and false. Each API client reads the cinema,
 * show, seats and promo from here when it builds its request fields, so these must be set before
 * those calls. Favourite cinemas are the one piece kept across restarts, stored in
 * SharedPreferences. Two helpers tint drawables.
 */
package com.gardalio.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.gardalio.webtic2.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.HashMap;

/**
 * The state that the screens share: the login, the purchase being made (film, cinema, show,
 * price, seats, promo) and the tab container on screen.
 */
public class MyStateManager {

    /**
     * Name of the SharedPreferences file, and the key of the favourites set inside it.
     */
    private static final String PREFS = "webtic";
    private static final String PREFERITI = "preferiti";

    /**
     * Rows as the server sends them; curCinema must hold "id_cinema" and curEvento "iCodEvento"
     * before the API clients that use them are called.
     */
    private HashMap<String, String> curFilm, curCinema, curCinemaInfo, curEvento;
    /**
     * Both stay 0 until they are set.
     */
    private float curPrezzo = 0, curPrezzoPromo = 0;
    /**
     * getCurPosti is the list that showFields turns into the comma-separated seat ids of lock,
     * release and promo checks.
     */
    private ArrayList<SeatMap> curPosti, curPostiCart;
    private HashMap<String, Object> promo;
    private String session, username;
    private boolean isLogged = false;
    /**
     * BaseContainerFragment.onResume writes itself here, so this is the container that last
     * resumed.
     */
    private BaseContainerFragment curFragment;

    public HashMap<String, String> getCurFilm() { return curFilm; }
    public void setCurFilm(HashMap<String, String> curFilm) { this.curFilm = curFilm; }
    public HashMap<String, String> getCurCinema() { return curCinema; }
    public void setCurCinema(HashMap<String, String> curCinema) { this.curCinema = curCinema; }
    public HashMap<String, String> getCurCinemaInfo() { return curCinemaInfo; }
    public void setCurCinemaInfo(HashMap<String, String> curCinemaInfo) { this.curCinemaInfo = curCinemaInfo; }
    public HashMap<String, String> getCurEvento() { return curEvento; }
    public void setCurEvento(HashMap<String, String> curEvento) { this.curEvento = curEvento; }
    public float getCurPrezzo() { return curPrezzo; }
    public void setCurPrezzo(float curPrezzo) { this.curPrezzo = curPrezzo; }
    public float getCurPrezzoPromo() { return curPrezzoPromo; }
    public void setCurPrezzoPromo(float curPrezzoPromo) { this.curPrezzoPromo = curPrezzoPromo; }
    public ArrayList<SeatMap> getCurPosti() { return curPosti; }
    public void setCurPosti(ArrayList<SeatMap> curPosti) { this.curPosti = curPosti; }
    public void setCurPostiCart(ArrayList<SeatMap> curPostiCart) { this.curPostiCart = curPostiCart; }
    public HashMap<String, Object> getPromo() { return promo; }
    public void setPromo(HashMap<String, Object> promo) { this.promo = promo; }
    public String getSession() { return session; }
    public void setSession(String session) { this.session = session; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public boolean getIsLogged() { return isLogged; }
    public void setIsLogged(boolean isLogged) { this.isLogged = isLogged; }
    public BaseContainerFragment getCurFragment() { return curFragment; }
    public void setCurFragment(BaseContainerFragment curFragment) { this.curFragment = curFragment; }

    /**
     * The ids (id_cinema) of the favourite cinemas, kept in SharedPreferences.
     */
    public ArrayList<String> getPreferiti(Context context) {
        // A new list is built on each call, so changing it changes nothing stored until
        // setPreferiti is called. With no saved set it is empty, and the order of the ids is not
        // kept.
        return new ArrayList<String>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(PREFERITI, new HashSet<String>()));
    }

    public void setPreferiti(Context context, ArrayList<String> preferiti) {
        // Duplicate ids collapse into one entry. apply() writes in the background, while
        // getPreferiti reads the new set right away from memory.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(PREFERITI, new HashSet<String>(preferiti)).apply();
    }

    public Drawable setPrimaryDrawableColor(Context context, Drawable drawable) {
        return setDrawableColor(context, drawable, context.getResources().getColor(R.color.colorPrimary));
    }

    public Drawable setDrawableColor(Context context, Drawable drawable, int color) {
        // mutate() gives this drawable its own state; without it, the filter would also tint every
        // other drawable loaded from the same resource.
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
