/*
 * Static helpers for the ordering screens: JSON serialization of order lines and nested movement
 * trees, list search and filtering through a FilterItem predicate, screen width, a date-based
 * password, and a picker for cover or service charges. The picker loads a room's charges from
 * DBHandler. It passes the only entry straight to the callback, or shows a list dialog and reports
 * the choice when the dialog closes.
 */
package it.brasabex.mobipos_order.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.AdapterBasicString;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.ListBasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.CustomClickListner;
import it.brasabex.mobipos_order.interfaces.FilterItem;
import it.brasabex.mobipos_order.models.CopService;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.StpComanda;
import it.brasabex.mobipos_order.utils.MessageException;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOrderController {


  public static void downloadUpgradeApp(Context context) {
    context.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse(context.getResources().getString(R.string.apkdownload))));
  }

  public static JSONArray toJsonArray(ArrayList<StpComanda> productArrayList) throws Exception {
    JSONArray array = new JSONArray();

    for (StpComanda it : productArrayList) {
      array.put(it.toJsonObject());
    }

    return array;
  }

  /**
   * Serializes the children of the given node, not the node itself. Any child with children of its
   * own gets them nested recursively under "movimenti", so a two-level tree becomes an array of
   * objects, each holding its own "movimenti" array.
   */
  public static JSONArray getJsonMovimenti(TreeNode<MovimentoRisto> childrens) throws JSONException {
    JSONArray array = new JSONArray();
    for (TreeNode<MovimentoRisto> treeNode : childrens.getChildren()) {
      JSONObject object = treeNode.getValue().toJsonObject();
      if (treeNode.hasChildren()) {
        object.put("movimenti", getJsonMovimenti(treeNode));
      }
      array.put(object);
    }
    return array;
  }

  public static int getDimensioneWidth(Activity context) {
    DisplayMetrics metrics = new DisplayMetrics();
    context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels;
  }

  public static boolean isCompileForWycash() {
    return false;
  }

  /**
   * Returns the first item whose oCondront is true, or null when nothing matches or the list is
   * empty.
   */
  public static <T> T findItem(ArrayList<T> list, FilterItem<T> filterItem) {
    for (T item : list) {
      if (filterItem.oCondront(item)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Builds a new list in the input's order and leaves the input unchanged.
   */
  public static <T> ArrayList<T> filterItems(ArrayList<T> list, FilterItem<T> filterItem) {
    ArrayList<T> items = new ArrayList<>();
    for (T item : list) {
      if (filterItem.oCondront(item)) {
        items.add(item);
      }
    }
    return items;
  }

  public static String getPassword(){
    // The result is "50" followed by today's date formatted with the pattern ddyyyy, so its value
    // changes each day.
    return "50"+ DateController.todayFile("ddyyyy");
  }

  public static void selelezionaServiceDialog(Context context, Sala selectedSALA, CustomClickListner<View, CopService> onItemSelected) throws MessageException {
    selelezionaCopServiceDialog(context, selectedSALA, CopService.Type.SERVIZIO, -1, onItemSelected);
  }

  public static void selelezionaCopertoDialog(Context context, Sala selectedSALA, CustomClickListner<View, CopService> onItemSelected) throws MessageException {
    selelezionaCopServiceDialog(context, selectedSALA, CopService.Type.COPERTO, -1, onItemSelected);
  }

  public static void selelezionaCopertoDialog(Context context, Sala selectedSALA, double prezzo, CustomClickListner<View, CopService> onItemSelected) throws MessageException {
    selelezionaCopServiceDialog(context, selectedSALA, CopService.Type.COPERTO, prezzo, onItemSelected);
  }

  /**
   * The overloads pass a prezzo of -1 to mean "keep the database amounts". Zero or any positive
   * price overrides the amount of every loaded cover charge, while service charges always keep
   * their own.
   */
  private static void selelezionaCopServiceDialog(Context context, Sala selectedSALA, CopService.Type typeRequired, double prezzo, CustomClickListner<View, CopService> onItemSelected) throws MessageException {
    ArrayList<CopService> coperti = DBHandler.getInstance(context).getCopertiServiceBy(selectedSALA.getId(), typeRequired);
    // An empty list is reported as an INFO MessageException that names the missing charge type, so
    // callers must catch it.
    if (coperti.isEmpty()) {
      throw new MessageException(context.getString(typeRequired.equals(CopService.Type.COPERTO) ? R.string.noCopertiConfigured : R.string.noserviceConfigured), DialogType.INFO);
    }

    if (prezzo >= 0) {
      if (typeRequired.equals(CopService.Type.COPERTO)) {
        for (CopService copertoService : coperti) {
          copertoService.setImporto(prezzo);
        }
      }
    }

    if (coperti.size() > 1) {
      AdapterBasicString adapterBasic = new AdapterBasicString(context,
              coperti,
              object -> {
                return ((CopService) object).toString();
              });

      ListBasicDialog listBasicDialog = new ListBasicDialog(context, context.getString(typeRequired.equals(CopService.Type.COPERTO) ? R.string.selectCoperto : R.string.selectService), adapterBasic);
      listBasicDialog.setOnDismissListener(dialog -> {
        // The choice is delivered only on dismiss, and only if the adapter recorded a selection,
        // so closing the dialog without picking calls nothing. The listener always receives a null
        // View.
        if (adapterBasic.getItemSelected() != null) {
          onItemSelected.onClick(null, (CopService) adapterBasic.getItemSelected());
        }
      });
      // Tapping an entry closes the dialog, which in turn fires the dismiss listener above.
      adapterBasic.setHandler(v -> listBasicDialog.dismiss());
      listBasicDialog.show();
    } else {
      // only one entry configured: select it directly
      onItemSelected.onClick(null, coperti.get(0));
    }
  }

}
