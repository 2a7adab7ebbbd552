/*
 * Holds the data of one ticket or menu entry in a form chosen by the constructor: each of the six
 * constructors sets variant to a number from 0 to 5. Each one also stores -1 in values at that
 * same index and fills the other five slots from its arguments. Several fields serve more than one
 * role depending on variant: needsFromTo is also the multi-buy flag for variant 2 and the discount
 * flag for variant 4, and needsVfd is also read as the zone need for variant 1. The
 * variant-specific getters log an error when called on another variant but still return the field.
 */
package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.pauswahl.adapter.MenuItem2;

public class TicketProperties extends KeyedValue implements MenuItem2 {
   /**
    * Six slots, and the slot at index variant holds -1; for example, a variant-3 object has
    * values[3] == -1.
    */
   public long[] values;
   public String text;
   public String subtitle;
   public String category;
   public String extra;
   public int productCode;
   public String label;
   public int variant;
   public int groupCount;
   public int needsFromTo;
   public int needsVfd;
   public int needsRoute;
   /**
    * 2 unless the variant-2 constructor supplies a value.
    */
   public int maxUse;
   public int use;
   public String info;
   public String unit;
   public String rule;
   public String note;

   /**
    * Variant 0: values[0] is -1, and kindergeld through value5 fill values[1] to values[5].
    * groupCount is first set to -1 with the common defaults and then replaced by the argument.
    */
   public TicketProperties(int productCode, String label, String category, int groupCount, long kindergeld, long value2, long value3, long value4, long value5, String unit, String subtitle, String text) {
      this.groupCount = -1;
      this.values = new long[6];
      this.needsFromTo = 0;
      this.needsVfd = 0;
      this.needsRoute = 0;
      this.maxUse = 2;
      this.use = 0;
      this.info = "";
      this.note = "";
      this.unit = "";
      this.text = "";
      this.subtitle = "";
      this.rule = null;
      this.extra = null;
      this.productCode = productCode;
      this.label = label;
      this.category = category;
      this.variant = 0;
      this.setValues(-1L, kindergeld, value2, value3, value4, value5);
      this.groupCount = groupCount;
      this.unit = unit;
      this.text = text;
      this.subtitle = subtitle;
   }

   public final void setValues(long value0, long value1, long value2, long value3, long value4, long value5) {
      this.values[0] = value0;
      this.values[1] = value1;
      this.values[2] = value2;
      this.values[3] = value3;
      this.values[4] = value4;
      this.values[5] = value5;
   }

   /**
    * Indexes outside 0 to 5 return -1 instead of throwing, the same value a variant's own slot
    * holds, so callers can't tell those cases apart.
    */
   public long getValueAt(int kindergeld) {
      switch(kindergeld) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         return this.values[kindergeld];
      default:
         return -1L;
      }
   }

   public String getLabel() {
      return this.label;
   }

   public String getText() {
      return this.text;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   /**
    * Reads needsFromTo, where the variant-2 constructor stored its canBuyMulti argument as 1 or 0;
    * on other variants it logs and still returns the comparison.
    */
   public boolean canBuyMulti() {
      if (this.variant != 2) {
         LogHelper.error("EjcTicketProp", "Falscher Parametertyp in canBuyMulti(): " + this.variant);
      }
      return this.needsFromTo == 1;
   }

   public int getMaxUse() {
      return this.maxUse;
   }

    /**
     * Variant 1: values[1] is -1. The from/to, VFD and route needs, use, info, note and rule are
     * stored, the route argument goes into extra, and category stays "".
     */
    public TicketProperties(int productCode, String label, long value0, long value2, long value3, long value4, long value5, int needsFromTo, int needsVfd, int needsRoute, int use, String info, String note, String subtitle, String text, String rule, String route, String unusedText) {
        this.category = "";
        this.groupCount = -1;
        this.values = new long[6];
        this.needsFromTo = 0;
        this.needsVfd = 0;
        this.needsRoute = 0;
        this.maxUse = 2;
        this.use = 0;
        this.info = "";
        this.note = "";
        this.unit = "";
        this.text = "";
        this.subtitle = "";
        this.rule = null;
        this.extra = null;
        this.productCode = productCode;
        this.label = label;
        this.variant = 1;
        this.setValues(value0, -1L, value2, value3, value4, value5);
        this.needsFromTo = needsFromTo;
        this.needsVfd = needsVfd;
        this.needsRoute = needsRoute;
        this.use = use;
        this.info = info;
        this.note = note;
        this.text = text;
        this.subtitle = subtitle;
        this.rule = rule;
        this.extra = route;
    }


   public int getProductCode() {
      return this.productCode;
   }

   /**
    * Returns the internal array itself, as getBits does, so writes through it change this object.
    */
   public long getValues()[] {
      return this.values;
   }

   public String getNote() {
      return this.note;
   }

    /**
     * Variant 2: values[2] is -1, maxUse comes from the argument, and canBuyMulti is stored as
     * needsFromTo 1 or 0.
     */
    public TicketProperties(int productCode, String label, long value0, long value1, long value3, long value4, long value5, boolean canBuyMulti, int needsVfd, int maxUse, String subtitle, String text) {
        this.category = "";
        this.groupCount = -1;
        this.values = new long[6];
        this.needsFromTo = 0;
        this.needsVfd = 0;
        this.needsRoute = 0;
        this.use = 0;
        this.info = "";
        this.note = "";
        this.unit = "";
        this.text = "";
        this.subtitle = "";
        this.rule = null;
        this.extra = null;
        this.productCode = productCode;
        this.label = label;
        this.variant = 2;
        this.maxUse = maxUse;
        this.setValues(value0, value1, -1L, value3, value4, value5);
        this.needsFromTo = canBuyMulti ? 1 : 0;
        this.needsVfd = needsVfd;
        this.text = text;
        this.subtitle = subtitle;
    }


   public String getRule() {
      return this.rule;
   }

   public String getExtra() {
      return this.extra;
   }

   /**
    * Only variant 4 stores its discount flag in needsFromTo, so every other variant gives false.
    */
   public boolean isDiscounted() {
      return this.variant == 4 && this.needsFromTo == 1;
   }

   public int getNeedsFromTo() {
      if (this.variant != 1) {
         LogHelper.error("EjcTicketProp", "Falscher Parametertyp in needsFromTo(): " + this.variant);
      }
      return this.needsFromTo;
   }

   public int getNeedsRoute() {
      if (this.variant != 1) {
         LogHelper.error("EjcTicketProp", "Falscher Parametertyp in needsRoute(): " + this.variant);
      }
      return this.needsRoute;
   }

   public int getNeedsVfd() {
      if (this.variant != 2) {
         LogHelper.error("EjcTicketProp", "Falscher Parametertyp in needsVFD(): " + this.variant);
      }
      return this.needsVfd;
   }

   /**
    * Returns needsVfd, which for variant 1 holds that constructor's needsVfd argument.
    */
   public int getNeedsZone() {
      if (this.variant != 1) {
         LogHelper.error("EjcTicketProp", "Falscher Parametertyp in needsZone(): " + this.variant);
      }
      return this.needsVfd;
   }

   public String getInfo() {
      return this.info;
   }

   public int getUse() {
      if (this.variant != 1) {
         LogHelper.error("EjcTicketProp", "Falscher Parametertyp in getUse(): " + this.variant);
      }
      return this.use;
   }

   public String getUnit() {
      return this.unit;
   }

    /**
     * Variant 3: values[3] is -1, and category is taken from the argument after the common
     * defaults blank it.
     */
    public TicketProperties(int productCode, String label, String category, long value0, long value1, long value2, long value4, long value5, String subtitle, String text) {
        this.category = "";
        this.groupCount = -1;
        this.values = new long[6];
        this.needsFromTo = 0;
        this.needsVfd = 0;
        this.needsRoute = 0;
        this.maxUse = 2;
        this.use = 0;
        this.info = "";
        this.note = "";
        this.unit = "";
        this.text = "";
        this.subtitle = "";
        this.rule = null;
        this.extra = null;
        this.productCode = productCode;
        this.label = label;
        this.variant = 3;
        this.setValues(value0, value1, value2, -1L, value4, value5);
        this.category = category;
        this.text = text;
        this.subtitle = subtitle;
    }


    /**
     * Variant 4: values[4] is -1, and isDiscounted is stored as needsFromTo 1 or 0, which
     * isDiscounted reads back.
     */
    public TicketProperties(int productCode, String label, boolean isDiscounted, long value0, long value1, long value2, long value3, long value5, String subtitle, String text) {
        this.category = "";
        this.groupCount = -1;
        this.values = new long[6];
        this.needsFromTo = 0;
        this.needsVfd = 0;
        this.needsRoute = 0;
        this.maxUse = 2;
        this.use = 0;
        this.info = "";
        this.note = "";
        this.unit = "";
        this.text = "";
        this.subtitle = "";
        this.rule = null;
        this.extra = null;
        this.productCode = productCode;
        this.label = label;
        this.variant = 4;
        this.setValues(value0, value1, value2, value3, -1L, value5);
        this.needsFromTo = isDiscounted ? 1 : 0;
        this.text = text;
        this.subtitle = subtitle;
    }


    /**
     * Variant 5: values[5] is -1, and only label, text and subtitle are added to the defaults.
     */
    public TicketProperties(int productCode, String label, long value0, long value1, long value2, long value3, long value4, String subtitle, String text) {
        this.category = "";
        this.groupCount = -1;
        this.values = new long[6];
        this.needsFromTo = 0;
        this.needsVfd = 0;
        this.needsRoute = 0;
        this.maxUse = 2;
        this.use = 0;
        this.info = "";
        this.note = "";
        this.unit = "";
        this.text = "";
        this.subtitle = "";
        this.rule = null;
        this.extra = null;
        this.productCode = productCode;
        this.label = label;
        this.variant = 5;
        this.setValues(value0, value1, value2, value3, value4, -1L);
        this.text = text;
        this.subtitle = subtitle;
    }

   // The config parsers pass the item's name as label, its icon name as subtitle and its colour
   // as text.
   public String getName() {
      return this.label;
   }

   @Override
   public String getTitle() {
      return this.label;
   }

   @Override
   public String getIconName() {
      return this.subtitle;
   }

   @Override
   public String getBackgroundName() {
      return this.text;
   }

   public String getSingleLabel() {
      return this.label;
   }

   public long[] getBits() {
      return this.values;
   }

   /**
    * The item's position in its config list, which is also its bit in the selection masks.
    */
   public int getCategory() {
      return this.productCode;
   }

   /**
    * Returns the same productCode as getCategory.
    */
   public int getFilterBit() {
      return this.productCode;
   }
}
