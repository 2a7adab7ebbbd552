/*
 * Models a produktParameter XML element made of a bezeichnung, a gebiet, start and ziel points and
 * a repeated via element, all optional. Instances are filled either by the XML framework through
 * the no-argument constructor or from a ProduktParameterArgs holder, whose static getters the
 * other constructor reads field by field. Accessors turn missing parts into neutral values: 0 for
 * the parameter numbers and an empty list for via. equals and hashCode compare all five parts.
 */
package de.norlalin.htd.android.lib.ausk.produktParameter;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.xml.XmlObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "produktParameter", strict = false)
public class ProduktParameter extends XmlObject implements Serializable {

    @Element(name = "bezeichnung", required = false)
    public Bezeichnung bezeichnung;

    @Element(name = "gebiet", required = false)
    public Gebiet gebiet;

    @Element(name = "start", required = false)
    public Point start;

    @Element(name = "ziel", required = false)
    public Point ziel;

    /**
     * inline = true means via entries appear as repeated via elements directly under
     * produktParameter, with no wrapping list element.
     */
    @ElementList(entry = "via", inline = true, name = "via", required = false)
    public List<Point> via;

    /**
     * ProduktParameter constructor
     */
    public ProduktParameter(ProduktParameterArgs produktParameterArgs) {
        // Copies references only, so the new object shares the holder's Point instances and via
        // list.
        this.bezeichnung = ProduktParameterArgs.getBezeichnung2(produktParameterArgs);
        this.gebiet = ProduktParameterArgs.getGebiet2(produktParameterArgs);
        this.start = ProduktParameterArgs.getStart3(produktParameterArgs);
        this.ziel = ProduktParameterArgs.getZiel3(produktParameterArgs);
        this.via = ProduktParameterArgs.getVia2(produktParameterArgs);
    }

    public Bezeichnung getBezeichnung() {
        return bezeichnung;
    }

    public Gebiet getGebiet() {
        return gebiet;
    }

    /**
     * Returns the territory identifying number of the product, or 0 if not initialized
     */
    public int getGebietParamNr() {
        return gebiet == null ? 0 : gebiet.getParameterNr();
    }

    public Point getStart() {
        return start;
    }

    /**
     * Returns the time identifying number of the product, or 0 if not initialized
     */
    public int getTimeParamNr() {
        // Derived from the parameterNr of bezeichnung.
        return bezeichnung == null ? 0 : bezeichnung.getParameterNr();
    }

    /**
     * Returns a list of "via" locations, empty array list if not initialized
     */
    public List<Point> getVia() {
        // A null field yields a new empty ArrayList on each call, so elements added to that result
        // are not kept in this object.
        return via == null ? new ArrayList<Point>() : via;
    }

    public Point getZiel() {
        return ziel;
    }

    /**
     * Compares via through getVia, which never returns null, so a null via list equals an empty
     * one; the other parts are compared null-safely.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        ProduktParameter that = (ProduktParameter) obj;

        if (bezeichnung != null ? !bezeichnung.equals(that.bezeichnung) : that.bezeichnung != null) return false;
        if (gebiet != null ? !gebiet.equals(that.gebiet) : that.gebiet != null) return false;
        if (getStart() != null ? !getStart().equals(that.getStart()) : that.getStart() != null) return false;
        if (getZiel() != null ? !getZiel().equals(that.getZiel()) : that.getZiel() != null) return false;
        return getVia() != null ? getVia().equals(that.getVia()) : that.getVia() == null;
    }

    /**
     * Also uses getVia, so a null via contributes the empty-list hash of 1, the same as an empty
     * list, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = bezeichnung != null ? bezeichnung.hashCode() : 0;
        result = 31 * result + (gebiet != null ? gebiet.hashCode() : 0);
        result = 31 * result + (getStart() != null ? getStart().hashCode() : 0);
        result = 31 * result + (getZiel() != null ? getZiel().hashCode() : 0);
        result = 31 * result + (getVia() != null ? getVia().hashCode() : 0);
        return result;
    }

    /**
     * Used for class creation parameters only
     */
    public final static class ProduktParameterArgs {
        /**
         * Callers set these public fields directly before passing the holder to the constructor,
         * and any field left unset stays null.
         */
        public List<Point> via;
        public Point ziel;
        public Point start;
        public Gebiet gebiet;
        public Bezeichnung bezeichnung;

        public static Bezeichnung getBezeichnung2(ProduktParameterArgs produktParameterArgs) {
            return produktParameterArgs.bezeichnung;
        }

        public static Gebiet getGebiet2(ProduktParameterArgs produktParameterArgs) {
            return produktParameterArgs.gebiet;
        }

        public static Point getStart3(ProduktParameterArgs produktParameterArgs) {
            return produktParameterArgs.start;
        }

        public static Point getZiel3(ProduktParameterArgs produktParameterArgs) {
            return produktParameterArgs.ziel;
        }

        public static List getVia2(ProduktParameterArgs produktParameterArgs) {
            return produktParameterArgs.via;
        }

    }

    /**
     * Default constructor for serialization
     */
    public ProduktParameter() {
    }

}
