/*
 * Mutable holder for one selection page: origin and destination names and ids, paging, count, rank
 * and a few flags. Every field is public, so setters are optional; note, label, returnTrip,
 * finalStep and locked have no setter and are written directly.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

public class SelectionParams {
   
    public String note;
    public String origin;
    public String destination;
    public String originId;
    public String destinationId;
    public String label;

    public int pageCount;
    public int stepIndex;
    public int count;
    public int rank;
    public boolean returnTrip;
  
    public boolean finalStep;
    public boolean locked;
  
    /**
     * Strings start empty, and numbers and flags start at zero or false, so a string getter
     * returns null only after a setter has been given null.
     */
    public SelectionParams() {
	super();
	origin = "";
	destination = "";
	originId = "";
	destinationId = "";
	pageCount = 0;
	stepIndex = 0;
	count = 0;
	rank = 0;
	returnTrip = false;
	note = "";
	label = "";
	finalStep = false;
	locked = false;

    }
 
    public void setDestination(String destination) {
	this.destination = destination;
    }
 
    public void setOrigin(String origin) {
	this.origin = origin;
    }
 
    public void setDestinationId(String destinationId) {
	this.destinationId = destinationId;
    }
 
    public void setOriginId(String originId) {
	this.originId = originId;
    }

  
    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public String getDestination() {
        return destination;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getOriginId() {
        return originId;
    }

    public boolean isReturnTrip() {
        return returnTrip;
    }

    public boolean isFinalStep() {
        return finalStep;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getNote() {
        return note;
    }
    
    /**
     * The page callbacks have empty bodies; because neither the class nor these methods are final,
     * subclasses may override them.
     */
    public void onPageChanged(int position)
    {
    	
    }
    
    public void onPageScrolled(int position)
    {
        	
    }
    
    public void onPageSelected(int position)
    {
        	
    }
    

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageCount() {
      return pageCount;
    }
 
    public void setCount(int count) {
	this.count = count;
    }
 
    public int getCount() {
	return count;
    }
 
    public String getLabel() {
	return label;
    }
 
    public void setRank(int rank) {
	this.rank = rank;
    }
 
    public int getRank() {
	return rank;
    }
 
}
