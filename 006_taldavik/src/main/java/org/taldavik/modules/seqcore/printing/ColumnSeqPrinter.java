/*
 * Prints a sequence as a column layout: a header with the display name, a ruler, a summary, then
 * the residues in space-separated blocks, each line led by its 1-based start position.
 * print(Sequence) first calls prepare, then calls mark(stage) before each print or println;
 * print(String) picks its layout from the stage field. The stage field and seqCount are shared
 * state between these calls.
 */
package org.taldavik.modules.seqcore.printing;

import java.io.PrintWriter;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;

public class ColumnSeqPrinter implements SeqPrinter, SeqPrinter.Impl {
  private int stage=0; 

  private PrintWriter writer;
  
  private int seqLength;
  private String seqText="";
  private int seqCount;

  private int defaultCounterSize;
  private int counterSize;
  private int blocksPerLine; //10 blocs per line is the default
  private int blockSize; //blocks of 10 is the default
  private String ruler;

    /**
     * initPrinter runs inside the chained constructor, so blockCount replaces the default of 10
     * only after the defaults are set.
     */
    public ColumnSeqPrinter(PrintWriter writer, int blockCount) {
        this(writer);
        this.blocksPerLine=blockCount;
    }
    
    public ColumnSeqPrinter(PrintWriter pw){
        this.writer=pw;
        initPrinter();
    }
    
    @Override
    public void initPrinter(){
        blocksPerLine=10;
        blockSize=10;
        defaultCounterSize=6;
        counterSize=defaultCounterSize;
        // Holds ten 10-character blocks joined by single spaces, 109 characters in all.
        ruler="1......... 11........ 21........ 31........ 41........ 51........ 61........ 71........ 81........ 91........";
    }

  public void prepare(Sequence richSeq) { 
    seqText=richSeq.seqString();
    seqLength=seqText.length();
    seqCount=0;

//    widen the counter if the sequence length needs it
    int lengthDiff;
    // Uses the natural log: a length of 1000 gives (int)6.9+1 = 7, which exceeds 6 and widens the
    // counter to 7. The width only grows, so it carries over to later sequences.
    if((lengthDiff=(int)Math.log(seqLength)+1)>counterSize) { 
      counterSize=lengthDiff;
    }
  }

  /**
   * prepare never narrows the counter, so this is the only way back to the default width.
   */
  public void resetCounterSize() { 
    counterSize=defaultCounterSize;
  }

//********************* Helper section ********************//
//
  private String getCounterLine() { //formats the string that gives the position array
    // Builds counterSize+2 blanks. At stages 6 and 7 it right-aligns seqCount+1 so that it ends
    // one column before the end. For example, width 6 and seqCount 20 give "     21 ". At stages 3
    // and 4 the blanks only indent the ruler.
    StringBuilder stringBuffer=new StringBuilder(counterSize+2);
    char[] blankLine=new char[counterSize+2];
    int charCounter=0;

    while(charCounter<counterSize+2) blankLine[charCounter++]=' ';

    stringBuffer.append(blankLine);
    if(stage>5) {
      String str=String.valueOf(seqCount+1);
      stringBuffer.replace(counterSize+1-str.length(), counterSize+1, str);
    }
    return stringBuffer.toString();
  }
//
//********************* Printing section ********************//
//
  @Override
  public void print(Sequence richSeq) throws SeqPrinterInterruptException {
    prepare(richSeq);
    mark(0);
    mark(2);
    print(RichIdentifier.create(richSeq).getDisplayName());
    mark(3);
    mark(4);
    // println writes straight to the writer and skips the stage branches, so the ruler is printed
    // whole and unpadded.
    println(ruler);
    println(SeqUtilities.summary(richSeq));
    mark(5);
    mark(6);
    print(seqText);
    mark(7);
    println("");
    mark(1);
  }

//informs the Printer that the specified line has to be drawn
  @Override
  public void print(String textLine) throws SeqPrinterInterruptException {
    if(stage<3 ) { //header 
      println(textLine);
      return;
    }
    if(stage<5) { //counter and ruler
      writer.print(getCounterLine());
      if(seqLength<(blocksPerLine*blockSize)) { //when the sequence is shorter than one full line
	int numberOfTens=seqLength/blockSize; //without filler
	// Rounds partial blocks up: a length of 25 gives 3 blocks, so the substring ends at 3*11-1 =
	// 32.
	if (seqLength%blockSize!=0) numberOfTens++; //with filler

	println(ruler.substring(0, numberOfTens*(blockSize+1) -1));
      } else {
        println(ruler.substring(0, blocksPerLine*(blockSize+1) -1));
      }
      return;
    }

    if(stage<7) { //sequence
      // Each pass prints one line of up to blocksPerLine blocks. seqLength comes from prepare, so
      // textLine must be at least that long.
      while (seqCount < seqLength) {
        int lineLength;
        if ((lineLength = seqCount + (blocksPerLine * this.blockSize)) > textLine.length()) {
          lineLength = textLine.length();
        }
        StringBuffer stringBuffer = new StringBuffer(blocksPerLine * (this.blockSize+1) + counterSize + 2);
	stringBuffer.append(getCounterLine());
        for (int j = 0; j < blocksPerLine; j++) {
          int blocLength;
          if ((blocLength = seqCount + this.blockSize) > lineLength) {
            blocLength = lineLength;
          }
          stringBuffer.append(textLine.substring(seqCount, blocLength)+ " "); //add spaces here
          seqCount += blockSize;

          // Clamping seqCount to seqLength ends both loops. For length 25 the last block is 20..25
          // and the count would reach 30.
          if(seqCount >= seqLength) {
            seqCount = seqLength;
            break;
          }
        }
        println(stringBuffer.toString());
      }
    }
  }

  @Override
  public void println(String textLine) throws SeqPrinterInterruptException {
    writer.println(textLine);
  }

//Informs the Printer that a certain stage has been reached in the Printing Process
  @Override
  public void mark(int stage) throws SeqPrinterInterruptException {
     this.stage=stage;
  }

    @Override
    public void printHeader() throws SeqPrinterInterruptException { }
    
    @Override
    public void setDescription(String desc) {
    }
  @Override
  public String getDescription() { return "";}
}
