/*
 * Renders a fixed list of coupons as RecyclerView rows and passes row taps to a listener supplied
 * by the caller. onCreateViewHolder inflates one row per holder, and CouponViewHolder looks up its
 * two text views once. onBindViewHolder fills those views from the coupon at the given position
 * each time a row is bound or rebound. Coupons whose isValid is false are dimmed and labelled as
 * used; valid ones are shown at full opacity with their region.
 */
package de.norlalin.htd.android.lib.coupons

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.norlalin.htd.android.lib.R

class CouponAdapter(private val items: List<Coupon>, private val context: Context, private val onCouponClickListener: OnCouponClickListener) : RecyclerView.Adapter<CouponAdapter.CouponViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, pos: Int): CouponViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params resolve.
        val itemView = layoutInflater.inflate(R.layout.item_coupon, viewGroup, false)
        return CouponViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: CouponViewHolder, pos: Int) {
        val item = items[pos]

        holder.couponValue.text = item.getShortDescription()

        // Both branches set the alpha because holders are recycled: without the reset to 1, a row
        // dimmed for a used coupon would stay dimmed when rebound to a valid one.
        if (!item.isValid()) {
            holder.itemView.alpha = 0.5f
            holder.validIn.text = context.getString(R.string.lbl_coupon_used)
        } else {
            holder.itemView.alpha = 1f
            holder.validIn.text = "${context.getString(R.string.lbl_coupon_purchase_valid_in)}: ${item.validRegionToUse}"
        }

        // A new listener is set on every bind, so a recycled row always reports the coupon it
        // currently shows.
        holder.itemView.setOnClickListener { onItemClick(item, it) }
    }

    private fun onItemClick(coupon: Coupon, view: View) {
        onCouponClickListener.onCouponClick(coupon)
    }

    interface OnCouponClickListener {
        fun onCouponClick(coupon: Coupon)
    }

    /**
     * The lookups run once per holder, not on every bind.
     */
    class CouponViewHolder constructor(view: View): RecyclerView.ViewHolder(view) {
        val couponValue: TextView = view.findViewById(R.id.text_coupon_value)
        val validIn: TextView = view.findViewById(R.id.text_valid_in)
    }
}
