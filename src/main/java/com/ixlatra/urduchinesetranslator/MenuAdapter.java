/*
 * Backs a RecyclerView menu: position 0 is a header showing an avatar, name and email, and
 * positions 1 to titles.length are rows filled from titles[position - 1] and icons[position - 1].
 * getItemViewType tags the header 0 and rows 1, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it and gives each row a click listener that switches on the bound
 * position. For positions 1, 2 and 6, a click first goes through AdManager: it loads an ad, then
 * either shows it or opens the target screen at once, and the ad callbacks open that same screen
 * when the ad ends or fails. The hosting Activity is held only weakly. Binding and the
 * watcher-service helpers return early once it has been collected.
 */
package com.ixlatra.urduchinesetranslator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.ixlatra.urduchinesetranslator.util.AdManager;
import com.ixlatra.urduchinesetranslator.util.AppUtils;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.lang.ref.WeakReference;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    /**
     * titles and icons are read in parallel at position - 1, so icons must have an entry for every
     * non-divider row.
     */
    private String[] titles;
    private int[] icons;

    private String headerEmail;
    private String headerName;
    private int headerIcon;
    private AdManager adController = null;
    /**
     * Weak so the adapter does not keep a finished Activity alive; every read goes through get(),
     * which can return null later.
     */
    private WeakReference<Activity> activityRef;
    public MenuAdapter(Context context, String titles[], int icons[], String headerName, String headerEmail, int headerIcon){
        this.titles = titles;
        this.icons = icons;
        this.headerName = headerName;
        this.headerEmail = headerEmail;
        this.headerIcon = headerIcon;
        // The cast requires the context to be an Activity, otherwise construction throws
        // ClassCastException.
        activityRef = new WeakReference<Activity>((Activity) context);
        // get() is non-null here because the strong context argument is still in scope during
        // construction.
        adController = new AdManager(activityRef.get());
    }
    /**
     * Starts CBTranslatorWatcherService unless isWatcherRunning already finds it, and does nothing
     * once the Activity is gone.
     */
    private void startWatcherService() {
        final Context context = activityRef.get();
        if (context == null) {
            return;
        }
        if (!isWatcherRunning()) {
            Intent serviceIntent = new Intent(context, CBTranslatorWatcherService.class);
            // From Android O on, startForegroundService is used instead of startService. A service
            // started that way must call startForeground soon after it starts, as the platform
            // requires.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent);
            } else {
                context.startForegroundService(serviceIntent);
            }
        }
    }
    /**
     * These three listeners are replaced on every ad-gated click (positions 1, 2 and 6), so the
     * adapter keeps only the most recent set.
     */
    private FullScreenContentCallback adCallback;
    private AdEventListener adEventListener;
    private AdDisplayListener adDisplayListener;
    /**
     * Compares each running service's class name with CBTranslatorWatcherService's. When the
     * Activity is gone it reports true, so startWatcherService starts nothing.
     */
    public boolean isWatcherRunning() {
        Context context = activityRef.get();
        if (context == null) {
            return true;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will return. Recent Android versions
        // list only the caller's own services here, which still covers this check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CBTranslatorWatcherService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
    /**
     * Passes ad cleanup to AdManager; the listener fields set by earlier clicks stay assigned.
     */
    public void releaseAds() {
        adController.clearAds();
    }
    /**
     * One holder class serves both layouts. For viewType 1 only the row views are looked up, and
     * otherwise only the header views, so the other group stays null. onBindViewHolder must
     * therefore branch on the stored viewType before touching any view.
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        LinearLayout itemLayout;
        LinearLayout dividerLayout;
        int viewType;
        TextView nameView, emailView;
        ImageView avatarView;
        public MenuViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            if (viewType == 1) {
                this.titleView = itemView.findViewById(R.id.menu_item_txt);
                this.iconView = itemView.findViewById(R.id.menu_item_img);
                this.itemLayout = itemView.findViewById(R.id.ll_menu_item);
                this.dividerLayout = itemView.findViewById(R.id.ll_divider);
                this.viewType = 1;
            } else {
                this.nameView = itemView.findViewById(R.id.name);
                this.emailView = itemView.findViewById(R.id.email);
                this.avatarView = itemView.findViewById(R.id.circleView);
                this.viewType = 0;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {
        // If the Activity has been collected, nothing is bound and the holder keeps whatever it
        // showed before.
        final Context context = activityRef.get();
        if (context == null) {
            return;
        }
        if (holder.viewType == 1) {
            // Positions 7 and 11 render as dividers: title and icon are hidden, and titles[6] and
            // titles[10] are never read. The click listener below is still attached, but the
            // switch has no case for these positions, so a tap only runs the fade.
            if (position == 7 || position == 11) {
                holder.titleView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.dividerLayout.setVisibility(View.VISIBLE);
            } else {
                // The header takes position 0, so rows are shifted by one; for example, position 4
                // shows titles[3] and icons[3]. Visibility is set both ways because a recycled
                // holder may last have been a divider.
                holder.titleView.setText(titles[position - 1]);
                holder.iconView.setImageResource(icons[position - 1]);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);

                holder.dividerLayout.setVisibility(View.GONE);
            }
            // The listener captures the position at bind time, and the switch acts on that value.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.fadeInShortForText(context,view);

                    switch (position) {

                        case 1:
                            // Position 1 leads to FavoriteActivity. This callback opens it on
                            // dismissal or on a failure to show, and the two listeners below open
                            // it on a load failure, when the ad is hidden, or when it is not
                            // displayed. onReceiveAd, adDisplayed and adClicked do nothing.
                            adCallback = new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Intent i = new Intent(context, FavoriteActivity.class);
                                    // CLEAR_TOP finishes any activities above an existing
                                    // FavoriteActivity in the task instead of stacking more of
                                    // them on repeated menu use.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {
                                    Intent i = new Intent(context, FavoriteActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Only reports the shown ad to AdManager; navigation waits for
                                    // the dismissal callback.
                                    adController.onAdShown();
                                }
                            };
                            adEventListener = new AdEventListener() {
                                @Override
                                public void onReceiveAd(Ad ad) {

                                }

                                @Override
                                public void onFailedToReceiveAd(Ad ad) {
                                    Intent i = new Intent(context, FavoriteActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }
                            };
                            adDisplayListener = new AdDisplayListener() {
                                @Override
                                public void adHidden(Ad ad) {
                                    Intent i = new Intent(context, FavoriteActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void adDisplayed(Ad ad) {

                                }

                                @Override
                                public void adClicked(Ad ad) {

                                }

                                @Override
                                public void adNotDisplayed(Ad ad) {

                                    Intent i = new Intent(context, FavoriteActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }
                            };

                            // The callbacks are handed over when the load is requested, before the
                            // show step below runs.
                            adController.loadAd(adCallback, adEventListener);

                            // When isAdMob() is true and no interstitial is ready, the screen
                            // opens immediately. Otherwise showAdWithListener is called and
                            // adDisplayListener handles the outcome, including adNotDisplayed.
                            if (adController.isAdMob()) {
                                if (adController.getInterstitialAd() == null) {
                                    Intent i = new Intent(context, FavoriteActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                } else {
                                    adController.showAdWithListener(adDisplayListener);
                                }
                            } else {
                                adController.showAdWithListener(adDisplayListener);
                            }
                            break;
                        case 2:
                            // Same ad-gated flow as position 1, with every path ending in
                            // HistoryActivity.
                            adCallback = new FullScreenContentCallback() {

                                @Override
                                public void onAdDismissedFullScreenContent() {

                                    Intent i = new Intent(context, HistoryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {

                                    Intent i = new Intent(context, HistoryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    adController.onAdShown();
                                }
                            };
                            adEventListener = new AdEventListener() {
                                @Override
                                public void onReceiveAd(Ad ad) {

                                }

                                @Override
                                public void onFailedToReceiveAd(Ad ad) {

                                    Intent i = new Intent(context, HistoryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);

                                }
                            };

                            adDisplayListener = new AdDisplayListener() {
                                @Override
                                public void adHidden(Ad ad) {
                                    Intent i = new Intent(context, HistoryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void adDisplayed(Ad ad) {

                                }

                                @Override
                                public void adClicked(Ad ad) {

                                }

                                @Override
                                public void adNotDisplayed(Ad ad) {

                                    Intent i = new Intent(context, HistoryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }
                            };
                            adController.loadAd(adCallback, adEventListener);

                            if (adController.isAdMob()) {
                                if (adController.getInterstitialAd() == null) {
                                    Intent i = new Intent(context, HistoryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                } else {
                                    adController.showAdWithListener(adDisplayListener);
                                }
                            } else {
                                adController.showAdWithListener(adDisplayListener);
                            }
                            break;
                        case 3:
                            // From Android M on, drawing over other apps needs the overlay
                            // permission. Without it, the click sends the user to this package's
                            // system settings page instead of starting the service.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The hosting Activity receives that settings result under request
                                // code 2084. A later tap, once the permission is granted, goes on
                                // to startWatcherService.
                                if (!Settings.canDrawOverlays(context)) {
                                    // ask for setting
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                    ((Activity) context).startActivityForResult(intent, 2084);
                                } else {
                                    startWatcherService();

                                }
                            } else {
                                // Before M this permission is granted at install, so the service
                                // starts directly.
                                startWatcherService();

                            }
                            break;
                        case 4:
                            // Positions 4 and 5 open FlashCardActivity and YourLessonsActivity
                            // directly, with no ad step.
                            Intent flashCardIntent = new Intent(context, FlashCardActivity.class);
                            flashCardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(flashCardIntent);
                            break;
                        case 5: {
                            Intent i= new Intent(context, YourLessonsActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(i);
                            break;
                        }
                        case 6:
                            // Same ad-gated flow as positions 1 and 2, with every path ending in
                            // SettingActivity.
                            adCallback = new FullScreenContentCallback() {

                                @Override
                                public void onAdDismissedFullScreenContent() {

                                    Intent i = new Intent(context, SettingActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError error) {

                                    Intent i = new Intent(context, SettingActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    adController.onAdShown();
                                }
                            };
                            adEventListener = new AdEventListener() {
                                @Override
                                public void onReceiveAd(Ad ad) {

                                }

                                @Override
                                public void onFailedToReceiveAd(Ad ad) {

                                    Intent i = new Intent(context, SettingActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }
                            };

                            adDisplayListener = new AdDisplayListener() {
                                @Override
                                public void adHidden(Ad ad) {
                                    Intent i = new Intent(context, SettingActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }

                                @Override
                                public void adDisplayed(Ad ad) {

                                }

                                @Override
                                public void adClicked(Ad ad) {

                                }

                                @Override
                                public void adNotDisplayed(Ad ad) {
                                    Intent i = new Intent(context, SettingActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }
                            };
                            adController.loadAd(adCallback, adEventListener);

                            if (adController.isAdMob()) {
                                if (adController.getInterstitialAd() == null) {
                                    Intent i = new Intent(context, SettingActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                } else {
                                    adController.showAdWithListener(adDisplayListener);
                                }
                            } else {
                                adController.showAdWithListener(adDisplayListener);
                            }
                            break;
                        case 8:
                            // Builds a plain-text share: the app name is the subject, and the body
                            // is the intro string plus this package's store link. createChooser
                            // lets the user pick the target, and any exception is caught so the
                            // menu simply stays as it was.
                            try {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
                                String shareText = "\n" +   context.getResources().getString(R.string.share_app_intro);
                                shareText = shareText + "\n\n";
                                shareText = shareText + "https://play.google.com/store/apps/details?id=" + context.getPackageName() + " \n\n";
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                context.startActivity(Intent.createChooser(shareIntent, "Choose one"));
                            } catch (Exception ignored) {
                            }
                            break;
                        case 9:
                            try {
                                // The market: scheme targets an installed store app. If nothing
                                // handles it, ActivityNotFoundException falls back to the store's
                                // web page for the same package id.
                                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException exception) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                                context.startActivity(intent);
                            }
                            break;
                        case 10:
                            try {
                                // developer_id is passed through Uri.encode so spaces or symbols
                                // in it stay intact inside the query. The fallback mirrors
                                // position 9.
                                Uri uri = Uri.parse("market://search?q=pub:" + Uri.encode(context.getResources().getString(R.string.developer_id)));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException exception) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + Uri.encode(context.getResources().getString(R.string.developer_id))));
                                context.startActivity(intent);
                            }
                            break;
                        case 12:
                            try {
                                // Opens the privacy-policy URL from resources; if no app can view
                                // it, the tap has no effect.
                                Uri uri = Uri.parse(context.getResources().getString(R.string.private_policy_url));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException ignored) {
                            }
                            break;

                    }

                }
            });


        } else {
            // Header rows only fill the constructor's avatar, name and email and get no click
            // listener.
            holder.avatarView.setImageResource(headerIcon);
            holder.nameView.setText(headerName);
            holder.emailView.setText(headerEmail);
        }

    }

    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts are inflated with attachToRoot false because RecyclerView attaches the view
        // itself.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row, parent, false);

            return new MenuViewHolder(view, viewType);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header, parent, false);

            return new MenuViewHolder(view, viewType);
        }

        // getItemViewType only returns 0 or 1, so this branch is not reached through this
        // adapter's own view types.
        return null;
    }


    @Override
    public int getItemCount() {
        // The extra slot is the header, so an empty titles array still yields one item.
        return titles.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a menu row.
        if (isHeaderPosition(position)) {
            return 0;
        }

        return 1;
    }

    private boolean isHeaderPosition(int pos) {
        return pos == 0;
    }
}
