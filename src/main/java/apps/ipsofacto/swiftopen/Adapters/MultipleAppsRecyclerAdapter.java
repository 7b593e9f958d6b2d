package apps.ipsofacto.swiftopen.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;

import java.util.ArrayList;

/**
 * The row of icons of the apps still to be placed when several apps are added at once. The list
 * is the caller's own, so apps taken off here are gone from it too.
 */
public class MultipleAppsRecyclerAdapter extends RecyclerView.Adapter<MultipleAppsRecyclerAdapter.ViewHolder> {

    private final ArrayList<CellData> mApps;
    private final Context mContext;

    public MultipleAppsRecyclerAdapter(ArrayList<CellData> apps, Context context) {
        mApps = apps;
        mContext = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;

        ViewHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.multiple_apps_item_icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.multiple_apps_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mIcon.setImageDrawable(ImageUtils.byteArrayToDrawable(mApps.get(position).getIconByteArray(), mContext, 0));
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

    /**
     * Takes the first app off the row, the next one to place. The row must not be empty.
     */
    public CellData removeItem() {
        CellData app = mApps.remove(0);
        notifyItemRemoved(0);
        return app;
    }
}
