package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.sequences.orfs.ORFsSettings;
import org.openide.ErrorManager;
import org.openide.util.NbBundle;

/**
 * A Printer that is able to reason line by line
 */
public abstract class LinePrinter implements FASTAPrinter, SeqPrinter, 
	SeqPrinter.LinePrinting, SeqPrinter.Property {

    private ArrayList<Object> values = new ArrayList<>(20);
    private LinePrinter delegate;
    
    //******************* default data ********************//
    //array size init done in CTOR, added when doing setValue
    
    protected int seqLength; //the length of the sequence
    protected String seqText=""; //the sequence
    protected int seqCount=0; //number of elements of sequence already printed
    protected int stage=0; //the current stage when the print process reaches the printer

    private PrintWriter writer;
    
    protected boolean reversePrinting=false;
    
    private boolean stageReady=false;
    private int frontWidth=0;
    private String frontText="";
    private int lineSize=0;
    
    private boolean blockReady=false;
    private int blockSize=0;
    
    private boolean modeReady=false;
    private int mode=0;
    
    public LinePrinter(PrintWriter pw){
        this.writer=pw;
    }
    
    protected PrintWriter getWriter(){
        return this.writer;
    }
    
    //****************** methods *********************//
    //
    @Override
    public void mark(int stage) throws SeqPrinterInterruptException {
	this.stage=stage;
    }

    @Override
    public void printHeader() throws SeqPrinterInterruptException {

	Object bool;
	if( (bool= getValue(22) ) == null
        || (Boolean) bool ) {
	    setValue(22, false);//next time won't print header

	    println(utilities.Header());

            // On vérifie si la colonne des codons est activée et on imprime la suite
            // des lignes
            Object columnCodon;
            if((columnCodon=getValue(20))!=null && (Boolean)columnCodon ){
                String startCodon = org.taldavik.modules.seqcore.sequences.orfs.ORFsSettings.getDefault().getStartCodons();
                String stopCodon = org.taldavik.modules.seqcore.sequences.orfs.ORFsSettings.getDefault().getStopCodons();
                
                String startMsg = NbBundle.getMessage(ORFsSettings.class, "LBL_startcodon")+" "+startCodon;
                String stopMsg = NbBundle.getMessage(ORFsSettings.class, "LBL_stopcodon")+" "+stopCodon;
                
                int orfLength = org.taldavik.modules.seqcore.sequences.orfs.ORFsSettings.getDefault().getORFMinLength();
                String orfLengthMsg = NbBundle.getMessage(ORFsSettings.class, "LBL_length")+" "+String.valueOf(orfLength);
                
                println(startMsg);
                println(stopMsg);
                println(orfLengthMsg);
            }
	    println("");
        }
    }

    @Override
    public void setDescription(String desc) { setValue(1, desc); }
  @Override
  public String getDescription() { Object desc = getValue(1);
    return ((desc != null) && (!desc.equals("null"))) ? (String) desc :"";}

//
//*************** helper methods *****************//
//
    protected void initStage() {
	if(!stageReady) {
	    //FRONTWIDTH
	    Object tmp;
	    if( (tmp=getValue(7)) !=null) {
		frontWidth=((Integer)tmp).intValue();
		frontText=utilities.EmptyString(frontWidth);
	    }

	    //LINESIZE
	    lineSize=((Integer)getValue(6)).intValue();
	    stageReady=true;
	}
    }

    protected int getLineSize() { initStage(); return lineSize; }
    protected String getFrontText() { initStage(); return frontText; }

  protected int getBlocSize() { 
    if(!blockReady) {
	blockReady=true;
	
	Object tmp;
        if(!utilities.isTrue(tmp=getValue(8))) {blockSize=0;}
      else {
	      if( (tmp=getValue(9))==null) blockSize=0;
	      else blockSize=((Integer)tmp).intValue();
      }
    }
    
    return blockSize;
  }

    protected int getMode(){
	if(!modeReady){
	    Object tmp;
	    if( (tmp=getValue(0))==null) mode=0;
	    else mode=((Integer)tmp).intValue();

	    modeReady=true;
	}
	
	return mode;
    }
    
    //
    //******************* Printing Support *******************//
    //
    private final StringBuffer lineBuffer = new StringBuffer(60);
    private String pendingLine;

    /**
     * Do print to the same line.
     */
    @Override
    public void print(String textLine) throws SeqPrinterInterruptException {
	lineBuffer.append(textLine);
    }

    /**
     * Append the current buffer and terminate the line.
     */
    @Override
    public final void println(String textLine) throws SeqPrinterInterruptException {
	lineBuffer.append(textLine);
        String value = lineBuffer.toString();
        writer.println(value);
	lineBuffer.setLength(0);
    }

    protected void printBlocs(String textLine) throws SeqPrinterInterruptException {
	print( utilities.SegmentString(textLine, getBlocSize()) );
    }

    // returns false if sequence printing is finished, true otherwise
    @Override
    public boolean printline() throws SeqPrinterInterruptException {
	if(stage==4) {

	    pendingLine = "";
	    Object ruler;
	    if ( (ruler=getValue(2)) != null ) { //ruler present

		int rlineSize;
		if( (rlineSize=getLineSize())>seqLength-seqCount)
		    rlineSize=seqLength-seqCount;

		int rulerPace=1;
		if(getMode() == 0) //la position du curseur si on est en mode simple..,
		    rulerPace=10;

		if((getMode()==1)||(getMode()==2)) //ou en mode protéine/ADN
		    rulerPace=30;
		
		int rulerType=((Integer)ruler).intValue();
		switch (rulerType) {
		case 1: //default ladder, unsupported
		    ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, new UnsupportedOperationException("attempt to print unknown default ladder"));
		    break;
		case 2: {
		    StringBuilder stringBuffer=new StringBuilder(rlineSize);
		    if(rulerPace==10) {
			for(int rCount=0; rCount<rlineSize/rulerPace; rCount++)
			    stringBuffer.append("         \u2022");
		    }
		    else {
			for(int rCount=0; rCount<rlineSize/rulerPace; rCount++)
			    stringBuffer.append("                           \u2022  ");
		    }
		    for(int rCount=0; rCount<rlineSize%rulerPace; rCount++)
                stringBuffer.append(' ');
		    
		    pendingLine += getFrontText();
		    pendingLine+=utilities.SegmentString( stringBuffer.toString(), getBlocSize() );
		    break;
		}
		case 3: {
		    pendingLine+=getFrontText();
		    pendingLine+=getRulerLine();
		    break;
		}
		case 4: {
		    pendingLine+=getFrontText();
		    pendingLine+=getRulerLine();

		    StringBuilder stringBuffer=new StringBuilder(rlineSize);
		    if(rulerPace==10) {
			for(int rCount=0; rCount<rlineSize/rulerPace; rCount++)
			    stringBuffer.append("---------+");
		    }
		    else {
			for(int rCount=0; rCount<rlineSize/rulerPace; rCount++)
			    stringBuffer.append("-----------------------------+");
		    }
		    for(int rCount=0; rCount<rlineSize%rulerPace; rCount++)
			stringBuffer.append('-');

		    stringBuffer.setCharAt(0, '|');
		    if(rlineSize%rulerPace==0) stringBuffer.setCharAt(rlineSize-1, '|');

		    pendingLine+="\n";
		    pendingLine+=getFrontText();
		    pendingLine+=utilities.SegmentString( stringBuffer.toString(), getBlocSize() );
		    break;
		}
		case 5: {
		    pendingLine+=getFrontText();
		    char[] rulCounterString=getRulerLine().toCharArray();
		    
		    //checks whether in protein mode
		    if(getMode() != 2) {
			String ladderString=utilities.SingleString(rlineSize, '.');
			//level 2 grouping if any (supposes 10 columns level 1 grouping)
			int bSize;
			if( (bSize=getBlocSize())!=0) ladderString=utilities.SegmentString(ladderString, bSize);
			char[] rNumberString=new char[ladderString.length()];
	
			for(int rCount=0; rCount<rNumberString.length; rCount++) {
			    if(rulCounterString[rCount]!=' ')
				rNumberString[rCount]=rulCounterString[rCount];
			    else rNumberString[rCount]=ladderString.charAt(rCount);
			}
			pendingLine += new String(rNumberString);
		    }
		    else {
			int protRulSize=rlineSize; //taking into account spaces (level1) in protein mode
			int bSize;
			if( (bSize=getBlocSize()) !=0) protRulSize+=rlineSize/bSize-((rlineSize%bSize==0)?1:0);

			char[] rNumberString=new char[protRulSize];
			int balise=(bSize==0)?3:4;
			//rulCounterString can have space in some places
			for(int rCount=0; rCount<rNumberString.length; rCount++) {
			    if(rulCounterString[rCount] != ' ')
				rNumberString[rCount]=rulCounterString[rCount];
			    else
				if(rCount/balise*balise==rCount) rNumberString[rCount]='.'; //all groups of three positions begin with a .
				else rNumberString[rCount]=' ';
			}
			pendingLine+=new String(rNumberString);
		    }
		    break;
		}
		case 6 : {
		    pendingLine+=getFrontText();
 		    char[] counterString=getCounterLine().toCharArray();
		    
		    //checks whether in protein mode
		    if(getMode() != 2) {
			String ladderString=utilities.SingleString(rlineSize, '.');
			//level 2 grouping if any
			int bSize;
			if( (bSize=getBlocSize())!=0) ladderString=utilities.SegmentString(ladderString, bSize);
			char[] rNumberString=new char[ladderString.length()];

			for(int rCount=0; rCount<rNumberString.length; rCount++) {
			    if(counterString[rCount]!=' ')
				rNumberString[rCount]=counterString[rCount];
			    else rNumberString[rCount]=ladderString.charAt(rCount);
			}
			pendingLine+=new String(rNumberString);
		    }
		    else {
			int protRulSize=rlineSize; //taking into account spaces (level1) in protein mode
			int bSize;
			if((bSize=getBlocSize())!=0) protRulSize+=rlineSize/bSize-((rlineSize % bSize ==0)?1:0);

			char[] rNumberString=new char[protRulSize];
			int balise=(bSize==0)?3:4;
			//counterString can have space in some places
			for(int rCount=0; rCount<rNumberString.length; rCount++) {
			    if(counterString[rCount] != ' ')
				rNumberString[rCount]=counterString[rCount];
			    else
				if(rCount/balise*balise==rCount) rNumberString[rCount]='.'; //all groups of three positions begin with a .
				else rNumberString[rCount]=' ';
			}
			pendingLine+=new String(rNumberString);
		    }

		    break;
		}
		} //end switch
		
		if(rulerType == 0) {
		    pendingLine="";
		} else if( !(utilities.isTrue(getValue(3))) ) {
		    println(pendingLine);
		    pendingLine="";
		}
	    }
	} else if(stage==6) {
	    initStage();

	    //reserve room for the counter if necessary
	    boolean cntrString=false;
	    Object tmp;
	    if(utilities.isTrue(tmp=getValue(4))) {
        if(!reversePrinting){
          print(utilities.getCounter(frontWidth, seqCount+1, true));
        }
        else{
          print(utilities.getCounter(frontWidth, seqLength-seqCount, true));            
        }
	    } else print(frontText);

	    //check whether in nucleic-protein mode
	    if(getMode() == 2){
		try {
		    printBlocs(seqText.substring(seqCount*3, seqCount*3+lineSize));
		    seqCount+=lineSize/3;
		    cntrString=seqText.length() != seqCount*3;
		} catch (IndexOutOfBoundsException ioob) {
		    String nLine=seqText.substring(seqCount*3);
		    printBlocs(nLine);
		    seqCount+=nLine.length()/3;
		}
	    }else{
		try {
		    printBlocs(seqText.substring(seqCount, seqCount+lineSize));
		    seqCount+=lineSize;
		    cntrString=seqText.length() != seqCount;
		} catch (IndexOutOfBoundsException ioob) {
		    String nLine=seqText.substring(seqCount);
		    printBlocs(nLine);
		    seqCount+=nLine.length();
		}
	    }

	    //adds the counter line if necessary
	    if(utilities.isTrue(tmp=getValue(5))) {
          if(!reversePrinting){
		    println(utilities.getCounter(frontWidth, seqCount, false));
          }
          else{
            println(utilities.getCounter(frontWidth, seqLength-seqCount+1, false));              
          }
	    } else println("");

	    return cntrString;
	} else if(stage==8){
	    if(pendingLine.length()!=0) { //a pending line is yet to be printed
		Object tmp; if(utilities.isTrue(tmp=getValue(3))) println(pendingLine); //print pending line
	    }
	    pendingLine="";
	}
	return false;
    } // end of printline

    private String getCounterLine() {
        int value;
        if ( (value = getLineSize()) > seqLength - seqCount){
            value = seqLength - seqCount;
        }
        int lineSizeCopy = value;
	    int bSize=getBlocSize();
	    int mode=getMode();
	    if(bSize!=0) lineSizeCopy+=lineSizeCopy/bSize-((lineSizeCopy%bSize==0)?1:0);
	    StringBuilder stringBuffer=new StringBuilder(lineSizeCopy);

	    int sCount; for(sCount=0; sCount<lineSizeCopy; sCount++) stringBuffer.append(' ');
	    String cntr; int nCount=seqCount+1; //nCount is the mapping base

	    //default case
        if(mode==0){
            for(sCount=0; sCount<lineSizeCopy; sCount+=10+(bSize==0? 0:1), nCount+=10) {
                cntr=String.valueOf(nCount); //the mapping magic: plus 0 for "no block", plus one when there is a blank space
                stringBuffer.replace(sCount, sCount+cntr.length(), cntr);
            }
        }
        else if(mode==1){ //nucleic mode editing, we do not edit if the counter starts at position 2 or 3
            if (seqCount%3!=0) return "";
            for(sCount=0; sCount<lineSizeCopy; sCount+=30+(bSize==0? 0:10), nCount+=30) {
                cntr=String.valueOf(nCount)+"/"+String.valueOf(nCount/3);
                stringBuffer.replace(sCount, sCount+cntr.length(), cntr);//c'est pareil que d'haut
            }
        }
        else if(mode==2){ //protein mode editing: one counter space is reserved for span3 counters, the other ones for span10 counters
            if (seqCount%3!=0) return "";
            for(sCount=0; sCount<lineSizeCopy; sCount+=30+(bSize==0? 0:10), nCount+=10) {
                cntr=String.valueOf(nCount);
                stringBuffer.replace(sCount, sCount+cntr.length(), cntr);
            }
        }

	    return stringBuffer.toString();
    }

  private String getRulerLine() {
    int lineSizeCopy, sCount;
      if((lineSizeCopy=getLineSize())>seqLength-seqCount) lineSizeCopy=seqLength-seqCount;
      int bSize=getBlocSize();
      int mode=getMode();

      if(bSize!=0) lineSizeCopy+=lineSizeCopy/bSize-((lineSizeCopy%bSize==0)?1:0);//full-full-full or full-full-one space
      StringBuilder stringBuffer=new StringBuilder(lineSizeCopy);
      for(sCount=0; sCount<lineSizeCopy; sCount++) stringBuffer.append(' ');
      int nCount; String cntr;

      //default case
      if(mode==0) { 
        nCount=seqCount+10;
        cntr=String.valueOf(nCount);
        if(10<lineSizeCopy) stringBuffer.replace(10-cntr.length(), 10, cntr);
        for(sCount=20+(bSize==0? 0:1), nCount+=10; sCount<=lineSizeCopy; sCount+=10+(bSize==0? 0:1), nCount+=10) {
          cntr=String.valueOf(nCount);
          stringBuffer.replace(sCount-cntr.length(), sCount, cntr);
        }
      }
      else if(mode==1) { //nucleotide mode
          if( seqCount%3 !=0 ) return "";
          nCount=seqCount+30;
          cntr=String.valueOf(nCount)+"/"+String.valueOf(nCount/3);
          if( (sCount=30+(bSize==0?0:9)) < lineSizeCopy) stringBuffer.replace(sCount-cntr.length(), sCount, cntr);
          for(sCount+=30+(bSize==0? 0:10), nCount+=30; sCount<=lineSizeCopy; sCount+=30+(bSize==0? 0:10), nCount+=30) {
              cntr=String.valueOf(nCount)+"/"+String.valueOf(nCount/3);
              stringBuffer.replace(sCount-cntr.length(), sCount, cntr);
          }
      }
      else if(mode==2) { //protein mode: one ruler space in three has been reserved for nucleic, the other ones for protein
          if( seqCount%3 !=0 ) return "";
          nCount=seqCount+10;
          cntr=String.valueOf(nCount);
          if( (sCount=30+(bSize==0?0:9)) < lineSizeCopy) stringBuffer.replace(sCount-cntr.length(), sCount, cntr);
          for(sCount+=30+(bSize==0? 0:10), nCount+=10; sCount<=lineSizeCopy; sCount+=30+(bSize==0? 0:10), nCount+=10) {
              cntr=String.valueOf(nCount);
              stringBuffer.replace(sCount-cntr.length(), sCount, cntr);
          }
      }

      cntr=String.valueOf(seqCount+1);
      if(mode==1) cntr+="/"+String.valueOf(seqCount/3 +1);

      if(cntr.length()<lineSizeCopy)
          stringBuffer.replace(0, cntr.length(), cntr);
      return stringBuffer.toString();

}

 public void setDelegate(LinePrinter delegate) {
   this.delegate=delegate;
 }

protected LinePrinter getDelegate(){
    return delegate;
}

//
//************ accesseurs ************//
//
    @Override
    public Object getValue(int fieldId) {
	Object result=null;
    try {result=values.get(fieldId);} catch (IndexOutOfBoundsException ioob) {}
    if(result!=null) return result;
    else
      if(delegate!=null)
	try { return delegate.getValue(fieldId); } catch (IndexOutOfBoundsException ioob) { return null;}
      else return null;
    }

    @Override
    public void setValue(int fieldId, Object value) {
    try {values.set(fieldId, value);}
    catch(IndexOutOfBoundsException ioob) {
      if (fieldId<0) throw new IllegalArgumentException();
      int sizeCount=values.size();
      for(int i=0; i<fieldId-sizeCount+1; i++) values.add(null);
      values.set(fieldId, value);
    }
  }

  public void resetPrinter(){
      seqLength = 0;
      seqText="";
      seqCount=0;
      stage=0;
    
      stageReady=false;
      frontWidth=0;
      frontText="";
      lineSize=0;
    
      blockReady=false;
      blockSize=0;
    
      modeReady=false;
      mode=0;        
  }
  
  @Override
  public void printFASTA(Sequence seq) throws SeqPrinterInterruptException {

      // Le nom du fragment
      print(">");
      println(seq.getName());

      String seqString = seq.seqString();

      for (int j=0; j<seqString.length(); j+=getLineSize()){
          if (j+getLineSize()>seqString.length())
              println(seqString.substring(j, 
                        seqString.length()).toUpperCase());
          else
              println(seqString.substring(j, j+getLineSize()).toUpperCase());
      }
      println("");
  }
 
}
