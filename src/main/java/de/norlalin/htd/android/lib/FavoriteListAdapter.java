/*
 * Fills each favourites row from a KvpEntry. getView reuses or inflates the row, looks up the
 * entry's tariff in the HandyTicketDatabase singleton, and splits the entry's '#'-separated
 * display name into title, subtitle and large text. The entry's type then picks the icon and which
 * text views show: type 4 shows only the large text, while types 1 and 2 show title, subtitle and
 * description.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Catalog;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.util.AppPrefs;

import java.util.List;

public class FavoriteListAdapter extends ArrayAdapter<KvpEntry> {
    public Context context;

    /**
     * Joins the second and third '#' parts with a comma and drops the first. For {"Center", "Zone
     * 1", "Area B"} it returns "Zone 1, Area B", for two parts just "Zone 1", and for one part an
     * empty string.
     */
    public final String buildSubtitle ( String [] dispNames ) {
        String zoneState = "";
        
        if ( dispNames.length > 1 ) {
            zoneState = dispNames [ 1 ];
        }
        if ( dispNames.length > 2 ) {
            zoneState += ", " + dispNames [ 2 ];
        }

        return ( zoneState );
    }

    /**
     * Stored on the row with setTag so that a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public TextView description;
        public TextView largeText;
    }

    public FavoriteListAdapter ( Context context, List<KvpEntry> objects, int resource ) {
        super ( context, resource, objects );
        this.context = context;
        AppPrefs.getPreferences().getInt( "ACTIVE_KVP", -1);
    }

    @Override
    public View getView ( int position, View convertView, final ViewGroup parent ) {
        View listItem = convertView;
        ViewHolder holder;

        // A null convertView means no row is being recycled, so the layout is inflated and its
        // holder stored as the tag; otherwise the tag already holds the holder.
        if ( convertView == null ) {
            holder = new ViewHolder ();
            LayoutInflater inflater = LayoutInflater.from ( context );
            listItem = inflater.inflate( R.layout.favoriten_listitem, null );

            holder.title = (TextView) listItem.findViewById( R.id.text1 );
            holder.subtitle = (TextView) listItem.findViewById( R.id.text1a );
            holder.description = (TextView) listItem.findViewById( R.id.text2 );
            holder.icon = (ImageView) listItem.findViewById( R.id.imageView1 );
            holder.largeText = (TextView) listItem.findViewById( R.id.text_large );

            listItem.setTag ( holder );
        } else {
            holder = (ViewHolder) listItem.getTag ();
        }

        final KvpEntry kvpEntry = getItem( position );

        Catalog tarif;
        String tarifName = "";
        // Runs on every bind. If there is no tariff, or the tariff has no name, tarifName stays
        // empty and the title ends in " - ".
        tarif = HandyTicketDatabase.getInstance( getContext() ).getTarif( kvpEntry.getKvpId() );
        if ( tarif != null && tarif.getName() != null ) {
            tarifName = tarif.getName();
        }

        // The display name holds its parts separated by '#'
        String dispNames[] = kvpEntry.getDispName().split( "#" );

        // With display name "Center#Zone 1" and tariff "Single", the title reads "Center -
        // Single".
        String tariff = String.format ( "%s - %s", dispNames[0], tarifName );

        holder.title.setText( tariff );
        holder.subtitle.setText( buildSubtitle( dispNames ) );
        // Description parts are also '#'-separated and are shown comma-separated.
        holder.description.setText( kvpEntry.getDescription().replaceAll( "#", ", " ) );
        holder.largeText.setText( dispNames[0] );

        // Each case sets every visibility because the row may be reused from an entry of another
        // type. Types other than 1, 2 and 4 change neither the icon nor any visibility, so they
        // keep what the reused row last showed.
        switch ( kvpEntry.getType() ) {
        case 1:
            holder.icon.setImageResource( R.drawable.ic_ticket_new );
            holder.title.setVisibility( TextView.VISIBLE );
            holder.subtitle.setVisibility( TextView.VISIBLE );
            holder.description.setVisibility( TextView.VISIBLE );
            holder.largeText.setVisibility( TextView.GONE );
            break;
        case 2:
            holder.icon.setImageResource( R.drawable.ic_verbindungen );
            holder.title.setVisibility( TextView.VISIBLE );
            holder.subtitle.setVisibility( TextView.VISIBLE );
            holder.description.setVisibility( TextView.VISIBLE );
            holder.largeText.setVisibility( TextView.GONE );
            break;
        case 4:
            holder.icon.setImageResource( R.drawable.ic_haltestelle );
            holder.title.setVisibility( TextView.GONE );
            holder.subtitle.setVisibility( TextView.GONE );
            holder.description.setVisibility( TextView.GONE );
            holder.largeText.setVisibility( TextView.VISIBLE );
            break;
        default:
            break;
        }

        return listItem;
    }

}
