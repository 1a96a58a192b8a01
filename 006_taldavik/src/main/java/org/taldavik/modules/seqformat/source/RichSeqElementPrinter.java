package org.taldavik.modules.seqformat.source;

import java.io.PrintWriter;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;

/**
 * A simple element printer that rely on an <em>PrintWriter</em> to do the
 * the actual output.
 *
 * @see java.io.PrintWriter
 */
public class RichSeqElementPrinter implements ElementPrinter {
  /**
   * All output goes to this writer; nothing here flushes or closes it.
   */
  private PrintWriter out;
  
  //******************************************** Constructor & Initializers ***
  /**
   * Constructs a new <em>RichSeqElementPrinter</em> that use the
   * given <em>PrintWriter</em> for output.
   * 
   * @param out The output writer.
   */
  public RichSeqElementPrinter(PrintWriter out) {
    this.out = out;
  }
  
  //******************************************************** Public Methods ***
  /**
   * Sends output to the <em>PrintWriter</em>.
   * 
   * @param str The text to print.
   */
  public void print(String str) {
    out.print(str);
  }

  /**
   * Sends output to the <em>PrintWriter</em>.
   * 
   * @param str The text to print.
   */
  public void println(String str) {
    out.println(str);
  }

  /**
   * Place a mark in the output. Not used with this implementation.
   * 
   * @param el The element of the mark.
   * @param pos The position of the mark.
   */
  public void mark(Element el, int pos)
          throws ElementPrinterInterruptException {
  }
}
