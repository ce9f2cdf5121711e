package com.lanmeno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;

import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.activities.LoginActivity;
import com.lanmeno.android.asyncTasks.SearchOperation;
import com.lanmeno.android.fragments.NewBrowseDealsFragment;
import com.lanmeno.android.fragments.PurchaseFragment;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.SearchQuery;
import com.lanmeno.android.util.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AzulBuyingTest {

    @Test
    public void scratchBuy() throws Exception {
        Jobs.startBackend();
        final AzulMainActivity a = Robolectric.buildActivity(AzulMainActivity.class).setup().get();
        Jobs.settle(3000);
        final String[] q = new String[1];
        new SearchOperation(a, new SearchQuery("", 100, new double[]{30.2871184, -97.7417866}, 50, "2024-05-01T12:00:00", "2024-05-01T12:00:00.000Z", Calendar.getInstance(), 0),
                new SearchOperation.OnSearchListener() {
                    public void onSearchError(String e) { System.out.println("SEARCH ERR " + e); }
                    public void onSearchSuccess(String id) { q[0] = id; }
                }).execute();
        assertTrue(Jobs.waitFor(() -> q[0] != null, 5000));
        Deals deals = DataStore.getInstance().getDeals(q[0]);
        Deal deal = deals.getDeal("501");
        System.out.println("DEAL " + deal.getMerchant() + " " + deal.getPriceNow());
        NewBrowseDealsFragment home = (NewBrowseDealsFragment) a.getFragmentManager().findFragmentByTag(NewBrowseDealsFragment.class.getName());
        home.onDealBuyClick(deal);
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        System.out.println("STARTED " + login.intent);
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) la.findViewById(R.id.et_login_email)).setText("demo@tastebud.example");
        ((EditText) la.findViewById(R.id.et_login_password)).setText("demo1234");
        la.findViewById(R.id.b_login_login_button).performClick();
        assertTrue(Jobs.waitFor(la::isFinishing, 10000));
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, null);
        Jobs.settle(500);
        System.out.println("X before back " + a.getFragmentManager().findFragmentById(R.id.content_frame) + " n=" + a.getFragmentManager().getBackStackEntryCount() + " drawer=" + ((android.support.v4.widget.DrawerLayout) a.findViewById(R.id.dl_azul_main)).isDrawerOpen(a.findViewById(R.id.lv_azul_drawer)));
        a.onBackPressed();
        Jobs.settle(300);
        System.out.println("X after back " + a.getFragmentManager().findFragmentById(R.id.content_frame));
        home.getProfile();
        Jobs.settle(2000);
        System.out.println("X cards after settle " + ((com.lanmeno.android.util.AzulApp) a.getApplication()).getCurrentUser().getCards());
        home.onDealBuyClick(deal);
        Jobs.settle(500);
        Fragment f = a.getFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("FRAG " + f);
        System.out.println("SCREEN " + Jobs.texts(f.getView()));
        a.findViewById(R.id.b_purchase_quantity_value).performClick();
        AlertDialog qd = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        android.widget.NumberPicker np = (android.widget.NumberPicker) shadowOf(qd).getView();
        np.setValue(2);
        qd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.out.println("SCREEN " + Jobs.texts(f.getView()));
        ((EditText) a.findViewById(R.id.et_purchase_referral_value)).setText("TACO1");
        a.findViewById(R.id.b_purchase_confirm).performClick();
        Jobs.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("SCREEN " + Jobs.texts(f.getView()));
        a.findViewById(R.id.b_purchase_confirm).performClick();
        AlertDialog cd = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DLG " + shadowOf(cd).getTitle() + " / " + shadowOf(cd).getMessage());
        cd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(3000);
        f = a.getFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("FRAG " + f);
        System.out.println("SCREEN " + Jobs.texts(a.getWindow().getDecorView()));
        Jobs.screenshot(a, "/tmp/b6/p1.png");
    }
}
