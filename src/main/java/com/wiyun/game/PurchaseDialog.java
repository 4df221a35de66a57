/*
 * Runs a store screen where the user buys an item with coins or honor, either one item named by
 * the intent's alias or an item picked from a grid of store items. onPostCreate sends the loading
 * requests, and onResponse, registered with EventCenter in initFromIntent, fills items and
 * currentItem and then posts UI updates through runOnUiThread. The purchase count lives on
 * currentItem via setCount and is mirrored by the seek bar and the increase and decrease buttons.
 * startPurchase checks the balance, locks the panel and sends the order; a successful reply stores
 * the item, lowers the local balance and closes the screen, possibly launching a download first.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.ResponseListener;
import com.wiyun.game.model.impl.CurrentUser;
import com.wiyun.game.model.impl.ItemFactory;
import com.wiyun.game.util.AlertDialogs;
import com.wiyun.game.net.ResponseCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PurchaseDialog extends Activity implements View.OnClickListener,
                AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, AlertDialogs.ButtonListener, ResponseListener {
  /**
   * Adapter over items for the grid mode; each cell is the inflated layout used directly as an
   * ImageView showing the item icon.
   */
  private final class StoreItemAdapter extends BaseAdapter {
    public int getCount() {
      return items.size();
    }

    public Object getItem(int position) {
      return items.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(PurchaseDialog.this);
        convertView = inflater.inflate(ResourceHelper.getLayout("wy_list_item_store_item"), null);
        // A 48 by 48 pixel cell size is set only when a view is first inflated; recycled views
        // keep it.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    48, 48);
        convertView.setLayoutParams(lp);
      }

      ItemFactory item = (ItemFactory)getItem(position);
      ImageView iv = (ImageView)convertView;
      // Passes bitmapCache, the same map that recycleBitmaps recycles and empties in onDestroy.
      iv.setImageBitmap(CodecUtil.loadImage(bitmapCache, false, "gii_", item.getId(),
              item.getIconUrl()));

      // the selected item gets the pressed frame, all others the normal frame
      if (position == selectedPosition) {
        iv.setBackgroundResource(ResourceHelper.getDrawable("wy_picture_frame_pressed"));
      } else {
        iv.setBackgroundResource(ResourceHelper.getDrawable("wy_picture_frame_normal"));
      }
      return convertView;
    }
  }

  /**
   * Holds the whole store list in grid mode and only the fetched item in single-item mode; it is
   * written inside onResponse before the UI work is posted.
   */
  private List<ItemFactory> items;

  protected Map<String, Bitmap> bitmapCache;
  /**
   * Index into items of the highlighted grid cell; set to 0 when the list arrives and to the
   * tapped position in onItemClick.
   */
  private int selectedPosition;
  /**
   * Registered for the image-downloaded broadcast in initFromIntent and unregistered in onDestroy.
   */
  private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

  private View progressPanel;
  private ViewGroup mainPanel;
  private TextView itemNameView;
  private TextView itemDescView;
  private TextView itemCountView;
  private TextView priceView;
  private ImageView currencyIcon;
  private TextView totalPriceView;
  private TextView myCoinsView;
  private TextView myHonorView;
  private TextView progressHintView;
  private SeekBar countSeekBar;
  private GridView itemGrid;
  private View countButtonsPanel;
  ImageView singleItemImage;

  /**
   * fromBag shows the Back button; rechargePending makes onResume request user info again;
   * purchasing blocks Close and Back while an order is out; purchased stops onDestroy from sending
   * message 1053; showNonConsumable is passed back to MyBagDialog.
   */
  private boolean fromBag;
  private boolean backKeyDown;
  private boolean rechargePending;
  private boolean purchasing;
  private boolean purchased;
  private boolean showNonConsumable;

  /**
   * Costs of the order in flight, kept until the purchase reply so the success path can lower the
   * local balance by them.
   */
  private int coinsCost;
  private int honorCost;

  String alias;
  ItemFactory currentItem;

  /**
   * Count to start with, from the intent, defaulting to 1; it is always capped at the purchase
   * limit before use.
   */
  private int initCount;

  /**
   * A default of -1, or any value of 0 or less, means the intent sets no cap and the limit of 100
   * stays.
   */
  private int maxSinglePurchase;

  /**
   * Cost is count times unit price, e.g. 3 items at 20 honor cost 60; with only 50 honor a toast
   * appears and nothing is sent. A coin shortage opens dialog 1 instead. The order string is
   * alias, count and currency letter joined by colons, e.g. "alias:3:c". purchasing is set before
   * payOrder so the close button and back key are ignored until the reply.
   */
  private void startPurchase(boolean paid_by_honor) {
    coinsCost = honorCost = 0;
    if (paid_by_honor) {
      honorCost = currentItem.getCount() * currentItem.getHonor();
      if (honorCost > WiGame.getCurrentUser().getHonor()) {
        Toast.makeText(this, ResourceHelper.getStringId("wy_toast_not_enough_honor"), Toast.LENGTH_SHORT).show();
        return;
      }
    } else {
      coinsCost = currentItem.getCount() * currentItem.getCoins();
      if (coinsCost > WiGame.getCurrentUser().getCoins()) {
        showDialog(1);
        return;
      }
    }

    progressPanel.setVisibility(View.VISIBLE);
    CodecUtil.disableViews(mainPanel);
    progressHintView.setText(ResourceHelper.getStringId("wy_purchase_dialog_label_buying"));
    purchasing = true;
    StringBuilder sb = new StringBuilder();
    sb.append(currentItem.getAlias()).append(':').append(currentItem.getCount()).append(':').
            append(paid_by_honor ? 'h' : 'c');
    ApiClient.payOrder(sb.toString());
  }

  /**
   * Recycles every non-null bitmap not already recycled, then empties the map so no recycled
   * bitmap can be handed out again.
   */
  private void recycleBitmaps() {
    if (bitmapCache != null) {
      for (Iterator<Bitmap> i = bitmapCache.values().iterator(); i.hasNext();) {
        Bitmap bm = i.next();
        if (bm != null && !bm.isRecycled()) {
          bm.recycle();
        }
      }

      bitmapCache.clear();
    }
  }

  /**
   * Must run before bindViews, which reads alias and fromBag. From the addListener call on,
   * onResponse can be called for this activity.
   */
  private void initFromIntent() {
    items = new ArrayList<ItemFactory>();
    bitmapCache = new HashMap<String, Bitmap>();
    Intent intent = getIntent();
    alias = intent.getStringExtra("alias");
    initCount = intent.getIntExtra("init_count", 1);
    maxSinglePurchase = intent.getIntExtra("max_single_purchase", -1);
    fromBag = intent.getBooleanExtra("from_bag", false);
    showNonConsumable = intent.getBooleanExtra("show_non_consumable", false);
    IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
    registerReceiver(imageReceiver, filter);
    EventCenter.getInstance().addListener(this);
  }

  /**
   * Writes the count to currentItem, then redraws the count and total labels; e.g. 4 items at 5
   * coins show a total of 20. It does not move the seek bar, so callers set the bar themselves.
   */
  private void setPurchaseCount(int cnt) {
    currentItem.setCount(cnt);
    itemCountView.setText(String.format(ResourceHelper.getString("wy_label_buy_count_x"), currentItem.getCount()));
    if (currentItem.getCoins() > 0) {
      totalPriceView.setText(String.format(ResourceHelper.getString("wy_label_total_x_coins"), currentItem.getCoins() * currentItem.getCount()));
    } else if (currentItem.getHonor() > 0) {
      totalPriceView.setText(String.format(ResourceHelper.getString("wy_label_total_x_honor"), currentItem.getHonor() * currentItem.getCount()));
    } else {
      totalPriceView.setText(null);
    }
  }

  /**
   * Looks up all views once. The Back button is shown only when opened from the bag, and the
   * recharge button is hidden when WiGame.isHideRecharge() is true.
   */
  private void bindViews() {
    progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
    mainPanel = (ViewGroup)findViewById(ResourceHelper.getId("wy_ll_main_panel"));
    itemNameView = (TextView)findViewById(ResourceHelper.getId("wy_tv_item_name"));
    itemDescView = (TextView)findViewById(ResourceHelper.getId("wy_tv_item_desc"));
    itemCountView = (TextView)findViewById(ResourceHelper.getId("wy_tv_item_count"));
    priceView = (TextView)findViewById(ResourceHelper.getId("wy_tv_price"));
    totalPriceView = (TextView)findViewById(ResourceHelper.getId("wy_tv_total_price"));
    myCoinsView = (TextView)findViewById(ResourceHelper.getId("wy_tv_my_coins"));
    myHonorView = (TextView)findViewById(ResourceHelper.getId("wy_tv_my_honor"));
    progressHintView = (TextView)findViewById(ResourceHelper.getId("wy_tv_progress_hint"));
    currencyIcon = (ImageView)findViewById(ResourceHelper.getId("wy_iv_currency"));
    singleItemImage = (ImageView)findViewById(ResourceHelper.getId("wy_iv_single_item"));
    countSeekBar = (SeekBar)findViewById(ResourceHelper.getId("wy_sb_item_count"));
    itemGrid = (GridView)findViewById(ResourceHelper.getId("wy_gv_items"));
    countButtonsPanel = findViewById(ResourceHelper.getId("wy_ll_count_buttons"));
    ((Button)findViewById(ResourceHelper.getId("wy_b_buy"))).setOnClickListener(this);
    ((Button)findViewById(ResourceHelper.getId("wy_b_close"))).setOnClickListener(this);
    Button b = (Button)findViewById(ResourceHelper.getId("wy_b_back"));
    b.setOnClickListener(this);
    b.setVisibility(fromBag ? View.VISIBLE : View.GONE);
    b = (Button)findViewById(ResourceHelper.getId("wy_b_recharge"));
    b.setVisibility(!WiGame.isHideRecharge() ? View.VISIBLE : View.GONE);
    b.setOnClickListener(this);
    ((ImageButton)findViewById(ResourceHelper.getId("wy_ib_increase"))).setOnClickListener(this);
    ((ImageButton)findViewById(ResourceHelper.getId("wy_ib_decrease"))).setOnClickListener(this);

    countSeekBar.setOnSeekBarChangeListener(this);

    // Only grid mode gets an adapter and click listener; in single-item mode the grid has no
    // adapter, so refreshGrid does nothing.
    if (TextUtils.isEmpty(alias)) {
      singleItemImage.setVisibility(View.INVISIBLE);
      itemGrid.setVisibility(View.VISIBLE);
      itemGrid.setAdapter(new StoreItemAdapter());
      itemGrid.setOnItemClickListener(this);
    } else {
      singleItemImage.setVisibility(View.VISIBLE);
      itemGrid.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Needs a non-null currentItem. The limit starts at 100; a positive intent cap replaces it and a
   * positive item cap can only lower it. With an intent cap of 5 and an item cap of 30 the limit
   * is 5; with no intent cap and an item cap of 30 it is 30.
   */
  private void refreshViews() {
    int max = 100;
    if (maxSinglePurchase > 0) {
      max = maxSinglePurchase;
    }
    if (currentItem.getMaxPurchaseCount() > 0) {
      max = Math.min(max, currentItem.getMaxPurchaseCount());
    }
    // The bar runs from 0 to max; setting its progress here reports fromUser false, so
    // onProgressChanged does not change the count.
    countSeekBar.setMax(max);
    if (!TextUtils.isEmpty(alias)) {
      // In single-item mode the bar starts at the requested count, capped at the limit. In grid
      // mode it starts at the model count: 1 for the first item, the capped initCount once
      // onItemClick picks one.
      countSeekBar.setProgress(Math.min(initCount, max)); 
    } else {
      countSeekBar.setProgress(currentItem.getCount());
    }
    // Non-consumable items, and items limited to a single unit, get no count buttons and keep the
    // count they were given.
    if (currentItem.isConsumable() && max > 1) {
      countButtonsPanel.setVisibility(View.VISIBLE);
    } else {
      countButtonsPanel.setVisibility(View.GONE);
    }
    if (!TextUtils.isEmpty(alias)) {
      // Passes no cache map, unlike the grid adapter.
      singleItemImage.setImageBitmap(CodecUtil.loadImage(null, false, "gii_", currentItem.getId(),
              currentItem.getIconUrl()));
    }
    itemNameView.setText(currentItem.getName());
    itemCountView.setText(String.format(ResourceHelper.getString("wy_label_buy_count_x"), currentItem.getCount()));
    itemDescView.setText(currentItem.getDescription());

    // Coins take precedence over honor, the same order used by setPurchaseCount and the buy
    // button; an item with neither is shown as free with no currency icon and an empty total.
    if (currentItem.getCoins() > 0) {
      currencyIcon.setVisibility(View.VISIBLE);
      currencyIcon.setImageResource(ResourceHelper.getDrawable("wy_icon_coin"));
      priceView.setText(String.format(ResourceHelper.getString("wy_label_x_coins"), currentItem.getCoins()));
      totalPriceView.setText(String.format(ResourceHelper.getString("wy_label_total_x_coins"), currentItem.getCoins() * currentItem.getCount()));
    } else if (currentItem.getHonor() > 0) {
      currencyIcon.setVisibility(View.VISIBLE);
      currencyIcon.setImageResource(ResourceHelper.getDrawable("wy_icon_honor"));
      priceView.setText(String.format(ResourceHelper.getString("wy_label_x_honor"), currentItem.getHonor()));
      totalPriceView.setText(String.format(ResourceHelper.getString("wy_label_total_x_honor"), currentItem.getHonor() * currentItem.getCount()));
    } else {
      currencyIcon.setVisibility(View.GONE);
      priceView.setText(ResourceHelper.getString("wy_label_free"));
      totalPriceView.setText(null);
    }

    // Balances come from the current user object, which the success path of the purchase reply
    // lowers locally.
    myCoinsView.setText(String.valueOf(WiGame.getCurrentUser().getCoins()));
    myHonorView.setText(String.valueOf(WiGame.getCurrentUser().getHonor()));
  }

  /**
   * The flag is set before leaving so that onResume, on return, requests the balance again.
   */
  private void openRecharge() {
    rechargePending = true;
    WiGame.openRecharge();
  }

  /**
   * Redraws all cells so the pressed frame moves to selectedPosition and any newly available icons
   * appear.
   */
  protected void refreshGrid() {
    ListAdapter adapter = itemGrid.getAdapter();
    if (adapter != null) {
      ((BaseAdapter)adapter).notifyDataSetChanged();
    }
  }

  /**
   * Dialog 1 is the coin-shortage dialog opened by startPurchase; its positive button leads to
   * recharge.
   */
  @Override
  public void onPositiveButtonClicked(int id) {
    switch (id) {
      case 1:
        openRecharge();
        break;
    }
  }

  @Override
  public void onNegativeButtonClicked(int id) {
  }

  /**
   * Called through EventCenter; model fields are changed in the calling thread and view changes
   * are posted with runOnUiThread. Event ids not listed are ignored.
   */
  @Override
  public void onResponse(final ApiResponse response) {
    switch (response.eventId) {
      // On success only the two balance labels are redrawn from the current user.
      case 19:
        if (!response.failed) {
          runOnUiThread(new Runnable() {
            public void run() {
              myCoinsView.setText(String.valueOf(WiGame.getCurrentUser().getCoins()));
              myHonorView.setText(String.valueOf(WiGame.getCurrentUser().getHonor()));
            }
          });
        }
        break;
      // On failure the body is an error message shown before closing; on success it is a single
      // item that becomes both the only list entry and currentItem.
      case 89:
        if (response.failed) {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(PurchaseDialog.this, (String)response.body, Toast.LENGTH_SHORT).show();
              finish();
            }
          });
        } else {
          items.add((ItemFactory)response.body);
          currentItem = (ItemFactory)response.body;
          // Same cap as refreshViews, so e.g. an initCount of 10 with a limit of 5 starts at 5.
          int max = 100;
          if (maxSinglePurchase > 0) {
            max = maxSinglePurchase;
          }
          if (currentItem.getMaxPurchaseCount() > 0) {
            max = Math.min(max, currentItem.getMaxPurchaseCount());
          }
          currentItem.setCount(Math.min(initCount, max));
          runOnUiThread(new Runnable() {
            public void run() {
              refreshViews();
              progressPanel.setVisibility(View.INVISIBLE);
              CodecUtil.enableViews(mainPanel);
            }
          });
        }
        break;
      // On success the list replaces items and the first entry is selected with count 1, not
      // initCount; initCount applies only once an item is tapped. An empty list shows a toast and
      // closes the screen.
      case 90:
        if (response.failed) {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(PurchaseDialog.this, (String)response.body, Toast.LENGTH_SHORT).show();
              finish();
            }
          });
        } else {
          items.clear();
          items.addAll((List<ItemFactory>)response.body);
          if (!items.isEmpty()) {
            currentItem = items.get(0);
            currentItem.setCount(1);
          }
          runOnUiThread(new Runnable() {
            public void run() {
              if (items.isEmpty()) {
                Toast.makeText(PurchaseDialog.this, ResourceHelper.getStringId("wy_toast_no_purchasable_items"), Toast.LENGTH_SHORT).show();
                finish();
              } else {
                refreshViews();
                selectedPosition = 0;
                refreshGrid();
                progressPanel.setVisibility(View.INVISIBLE);
                CodecUtil.enableViews(mainPanel);
              }
            }
          });
        }
        break;
      case 92:
        // Cleared on both outcomes; on failure the panel is unlocked so the user can try again.
        purchasing = false;
        if (response.failed) {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(PurchaseDialog.this, (String)response.body, Toast.LENGTH_SHORT).show();
              progressPanel.setVisibility(View.INVISIBLE);
              CodecUtil.enableViews(mainPanel);
            }
          });
        } else {
          purchased = true;
          // This local list shadows the items field, so the grid's list is left unchanged.
          ArrayList<ItemFactory> items = new ArrayList<ItemFactory>();
          items.add(currentItem);
          // The bought item is written to the game database in the calling thread, opening and
          // closing it around the sync.
          GameDatabase.open(WiGame.filesDir);
          GameDatabase.syncItems(items);
          GameDatabase.closeDatabase();
          CurrentUser me = WiGame.getCurrentUser();
          // Only one of the two costs was set by the current purchase; startPurchase cleared the
          // other, so subtracting it changes nothing.
          me.setCoins(me.getCoins() - coinsCost);
          me.setHonor(me.getHonor() - honorCost);
          runOnUiThread(new Runnable() {
            public void run() {
              // When the item has an attachment id and no file with that name exists in the app's
              // files directory, DLCDownloader is started with the id and alias; the screen closes
              // in both cases.
              if (!TextUtils.isEmpty(currentItem.getAttachmentId())) {
                File dir = getFilesDir();
                File f = new File(dir, currentItem.getAttachmentId());
                if (!f.exists()) {
                  Intent intent = new Intent(PurchaseDialog.this, DLCDownloader.class);
                  intent.putExtra("dlc_ids", new String[] {currentItem.getAttachmentId()});
                  intent.putExtra("alias_array", new String[] {currentItem.getAlias()});
                  startActivity(intent);
                }
              }
              finish();
            }
          });
        }
        break;
    }
  }

  /**
   * Resource ids are resolved at run time through ResourceHelper, so an if-chain is used in place
   * of a switch.
   */
  public void onClick(View v) {
    final int id = v.getId();

    if (id == ResourceHelper.getId("wy_b_buy")) {
      // A count of 0 is reachable because the seek bar and the decrease button both go down to 0.
      if (currentItem.getCount() <= 0) {
        Toast.makeText(this, ResourceHelper.getStringId("wy_toast_item_count_is_zero"), Toast.LENGTH_SHORT).show();
      } else {
        // Items with a coin price are paid with coins, as their price is shown; items with only
        // an honor price are paid with honor.
        startPurchase(currentItem.getCoins() <= 0 && currentItem.getHonor() > 0);
      }
    } else if (id == ResourceHelper.getId("wy_b_close")) {
      if (!purchasing) {
        finish();
      }
    } else if (id == ResourceHelper.getId("wy_b_back")) {
      Intent intent = new Intent(this, MyBagDialog.class);
      intent.putExtra("show_non_consumable", showNonConsumable);
      startActivity(intent);
      finish();
    } else if (id == ResourceHelper.getId("wy_b_recharge")) {
      openRecharge();
    } else if (id == ResourceHelper.getId("wy_ib_increase")) {
      // The count is set first, then the bar moved; that setProgress reports fromUser false, so
      // the count is not applied twice. At progress 4 of max 5 it becomes 5; at 5 nothing happens.
      if (countSeekBar.getProgress() < countSeekBar.getMax()) {
        setPurchaseCount(countSeekBar.getProgress() + 1);
        countSeekBar.setProgress(countSeekBar.getProgress() + 1);
      }
    } else if (id == ResourceHelper.getId("wy_ib_decrease")) {
      // Stops at 0, the bar's minimum.
      if (countSeekBar.getProgress() > 0) {
        setPurchaseCount(countSeekBar.getProgress() - 1);
        countSeekBar.setProgress(countSeekBar.getProgress() - 1);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(WiGame.screenOrientation);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ResourceHelper.getLayout("wy_activity_purchase_dialog"));
    initFromIntent();
    bindViews();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 1:
          dialog = AlertDialogs.createDialog(this,
              id,
              android.R.drawable.ic_dialog_alert,
              ResourceHelper.getString("wy_label_insufficient_balance"),
              ResourceHelper.getString("wy_purchase_dialog_label_not_enough_coins"),
              currentItem.isConsumable() ? ResourceHelper.getStringId("wy_button_adjust_count") : 0,
              ResourceHelper.getStringId("wy_button_recharge"),
              this
              );
        break;
      default:
          dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onDestroy() {
    // The adapter is detached before the bitmaps are recycled so no cell draws a recycled bitmap;
    // the receiver and listener are removed to match initFromIntent.
    itemGrid.setAdapter(null);
    recycleBitmaps();
    unregisterReceiver(imageReceiver);
    EventCenter.getInstance().removeListener(this);
    if (!purchased) {
      WiGame.getHandler().sendEmptyMessage(1053);
    }
    super.onDestroy();
  }

  /**
   * Switches to the tapped item, resets its count to initCount capped at the limit, e.g. 1 by
   * default, and redraws both the details and the grid frames.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    selectedPosition = position;
    currentItem = items.get(position);
    int max = 100;
    if (maxSinglePurchase > 0) {
      max = maxSinglePurchase;
    }
    if (currentItem.getMaxPurchaseCount() > 0) {
      max = Math.min(max, currentItem.getMaxPurchaseCount());
    }
    currentItem.setCount(Math.min(initCount, max));
    refreshViews();
    refreshGrid();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      backKeyDown = true;
      if (purchasing) {
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // A back release that followed a recorded press is consumed and the flag cleared.
    if (keyCode == KeyEvent.KEYCODE_BACK && backKeyDown) {
      backKeyDown = false;
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    ResponseCache.remove("/user/info");
    ApiClient.getUserInfo(null);
    progressPanel.setVisibility(View.VISIBLE);
    CodecUtil.disableViews(mainPanel);
    progressHintView.setText(ResourceHelper.getStringId("wy_progress_loading"));
    if (TextUtils.isEmpty(alias)) {
      ApiClient.getStoreItems(null, 0, Integer.MAX_VALUE);
    } else {
      ApiClient.getItemInfo(null, alias);
    }
  }

  public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
    // Only user drags change the count; programmatic setProgress calls pass fromUser false.
    if (fromUser) {
      setPurchaseCount(progress);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // After returning from recharge the balance is requested again; the reply updates the labels.
    if (rechargePending) {
      rechargePending = false;
      ResponseCache.remove("/user/info");
      ApiClient.getUserInfo(null);
    }
  }

  /**
   * The tracking callbacks are required by SeekBar.OnSeekBarChangeListener; count changes are
   * handled only in onProgressChanged.
   */
  public void onStartTrackingTouch(SeekBar seekBar) {
    
  }

  public void onStopTrackingTouch(SeekBar seekBar) {
    
  }
}
