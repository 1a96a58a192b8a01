/*
 * Maps text and named symbols onto glyph code points in the Unicode private use area, for a font
 * that draws them. Named char fields give single symbols for ruler marks, arrows, boxes and
 * feature markers. getAlternateChar, getInvertedChar and getBoxedChar each shift printable ASCII,
 * space through 127, into its own block of 96 code points, and the two String helpers apply the
 * alternate and boxed mappings char by char. isWhitespace counts the space of each block as
 * whitespace, so mapped blanks still test as blanks.
 */
package org.taldavik.modules.seqviewer;

public final class BioFont {
  
  /**
   * Never instantiated; every member is static.
   */
  private BioFont() {
    
  }
  
  /**
   * These symbol fields are static but not final, so they are not compile-time constants: they
   * cannot serve as switch case labels, and a reassignment anywhere changes the value for every
   * reader. Each holds a code point in U+E000 to U+F8FF, the Unicode private use area, which shows
   * the intended symbol only when drawn with a font that defines it.
   */
  public static char CDS_ARROW_FORWARD='\ue010';

  public static char CDS_ARROW_BACKWARD='\ue011';

  public static char CDS_STOP='\ue012';

  public static char AMBER='\ue013';

  public static char OCHRE='\ue014';

  public static char OPALE='\ue015';

  public static char FUZZY='\ue016';

  public static char DOT='\ue017';

  public static char KEY_RIGHT_ARROW='\ue018';

  public static char KEY_LEFT_ARROW='\ue019';

  public static char LARGE_UNDERSCORE='\ue01a';
  
  //- ruler font ---------------------------------------------

  public static char SMALLDOT='\ue020';

  public static char LARGEDOT='\ue021';

  public static char PLUS='\ue022';

  public static char MINUS='\ue023';

  public static char BASEPAIR='\ue024';

  public static char LARGECROSS='\ue025';

  public static char HALFCROSS='\ue026';

  public static char SMALLCROSS='\ue027';

  public static char RELADDER='\ue028';
  
 //- arrow font ---------------------------------------------
  public static char RNA_RIGHT='\ue046';

  /**
   * RNA_RIGHT and RNA_LEFT reuse the code points of LARGE_ARROW_RIGHT and LARGE_ARROW_LEFT (0xe046
   * and 0xe048), so each pair draws the same glyph, while RNA_BASE takes 0xe02a from the lower
   * block instead of LARGE_ARROW_BASE's 0xe047.
   */
  public static char RNA_BASE='\ue02a';

  public static char RNA_LEFT='\ue048'; 


  /**
   * Small arrows form two right, base, left triples on consecutive code points from 0xe040 to
   * 0xe045; the large arrows continue the same pattern in three triples from 0xe046 to 0xe04e.
   */
  public static char SMALL_ARROW_RIGHT='\ue040';

  public static char SMALL_ARROW_BASE='\ue041';

  public static char SMALL_ARROW_LEFT='\ue042'; 

  public static char SMALL_ARROW_RIGHT2='\ue043';

  public static char SMALL_ARROW_BASE2='\ue044';

  public static char SMALL_ARROW_LEFT2='\ue045'; 

  public static char LARGE_ARROW_RIGHT='\ue046';

  public static char LARGE_ARROW_BASE='\ue047';

  public static char LARGE_ARROW_LEFT='\ue048'; 

  public static char LARGE_ARROW_RIGHT2='\ue049';

  public static char LARGE_ARROW_BASE2='\ue04a';

  public static char LARGE_ARROW_LEFT2='\ue04b'; 

  public static char LARGE_ARROW_RIGHT3='\ue04c';

  public static char LARGE_ARROW_BASE3='\ue04d';

  public static char LARGE_ARROW_LEFT3='\ue04e';


  //- box font ---------------------------------------------
  public static char LARGE_BOX_ARROW_RIGHT='\ue055';

  public static char LARGE_BOX_ARROW_BASE='\ue056';

  public static char LARGE_BOX_ARROW_LEFT='\ue057';

  /**
   * In the ROUND, ROUND2 and START/END pairs the first-named constant has the higher code point,
   * for example ROUND_LEFT 0xe059 against ROUND_RIGHT 0xe058, whereas START_LEFT and START_RIGHT
   * run upward from 0xe05e.
   */
  public static char LARGE_BOX_ROUND_LEFT='\ue059';

  public static char LARGE_BOX_ROUND_RIGHT='\ue058';

  public static char LARGE_BOX_ROUND2_LEFT='\ue05b';

  public static char LARGE_BOX_ROUND2_RIGHT='\ue05a';

  public static char LARGE_BOX_ROUND_START='\ue05d';

  public static char LARGE_BOX_ROUND_END='\ue05c';

  public static char LARGE_BOX_START_LEFT='\ue05e';

  public static char LARGE_BOX_START_RIGHT='\ue05f';

  /**
   * The empty base, the middle piece and the medium boxes fill 0xe04f to 0xe054, right after the
   * last large arrow at 0xe04e and before the box arrows starting at 0xe055.
   */
  public static char LARGE_BOX_EMPTY_BASE='\ue054';

  public static char LARGE_BOX_MIDDLE='\ue053';
 
  public static char MEDIUM_BOX_PLAIN='\ue052';

  public static char MEDIUM_BOX_CLEAR='\ue050';
  
  public static char MEDIUM_BOX_LEFT='\ue04f';

  public static char MEDIUM_BOX_RIGHT='\ue051';

  

  
  /**
   * The remaining feature markers sit between 0xe029 and 0xe032, after the ruler block ending at
   * 0xe028 and before the arrows at 0xe040, sharing that stretch with RNA_BASE at 0xe02a.
   */
  public static char MISC_DIFFERENCE='\ue02c';
  
  public static char REPEAT_REGION='\ue032';

  public static char MISC_RECOMB='\ue029';

  public static char MODIFIED_BASE='\ue02f';

  public static char VARIATION='\ue030';
  
  /**
   * Returns s with each char replaced through getAlternateChar, so "Hi" becomes U+E148 U+E169 and
   * any char outside space to 127 is copied unchanged. It works char by char, so a surrogate pair
   * in s is copied as its two halves. An empty s gives an empty string; a null s throws
   * NullPointerException at s.length().
   */
  public static String getAlternateFont(String s)
  {
    // Every value getAlternateChar returns fits in one char, so the result has exactly s.length()
    // chars and the doubled capacity is never filled.
    StringBuilder sb=new StringBuilder(2*s.length());
    for (int i=0;i<s.length();i++)
    {
      sb.appendCodePoint(getAlternateChar(s.charAt(i)));
    }
    return sb.toString();
  }

  /**
   * Maps printable ASCII by adding 0xe100: space (0x20) becomes 0xe120, 'A' (0x41) becomes 0xe141,
   * and DEL (127) becomes 0xe17f. It returns an int so the value can go straight to
   * appendCodePoint.
   */
  public static int getAlternateChar(char c)
  {
    switch(c)
    {
        case ' ': return 0xe120;
        case '!': return 0xe121;
        case '"': return 0xe122;
        case '#': return 0xe123;
        case '$': return 0xe124;
        case '%': return 0xe125;
        case '&': return 0xe126;
        case '\'': return 0xe127;
        case '(': return 0xe128;
        case ')': return 0xe129;
        case '*': return 0xe12a;
        case '+': return 0xe12b;
        case ',': return 0xe12c;
        case '-': return 0xe12d;
        case '.': return 0xe12e;
        case '/': return 0xe12f;
        case '0': return 0xe130;
        case '1': return 0xe131;
        case '2': return 0xe132;
        case '3': return 0xe133;
        case '4': return 0xe134;
        case '5': return 0xe135;
        case '6': return 0xe136;
        case '7': return 0xe137;
        case '8': return 0xe138;
        case '9': return 0xe139;
        case ':': return 0xe13a;
        case ';': return 0xe13b;
        case '<': return 0xe13c;
        case '=': return 0xe13d;
        case '>': return 0xe13e;
        case '?': return 0xe13f;
        case '@': return 0xe140;
        case 'A': return 0xe141;
        case 'B': return 0xe142;
        case 'C': return 0xe143;
        case 'D': return 0xe144;
        case 'E': return 0xe145;
        case 'F': return 0xe146;
        case 'G': return 0xe147;
        case 'H': return 0xe148;
        case 'I': return 0xe149;
        case 'J': return 0xe14a;
        case 'K': return 0xe14b;
        case 'L': return 0xe14c;
        case 'M': return 0xe14d;
        case 'N': return 0xe14e;
        case 'O': return 0xe14f;
        case 'P': return 0xe150;
        case 'Q': return 0xe151;
        case 'R': return 0xe152;
        case 'S': return 0xe153;
        case 'T': return 0xe154;
        case 'U': return 0xe155;
        case 'V': return 0xe156;
        case 'W': return 0xe157;
        case 'X': return 0xe158;
        case 'Y': return 0xe159;
        case 'Z': return 0xe15a;
        case '[': return 0xe15b;
        case '\\': return 0xe15c;
        case ']': return 0xe15d;
        case '^': return 0xe15e;
        case '_': return 0xe15f;
        case '`': return 0xe160;
        case 'a': return 0xe161;
        case 'b': return 0xe162;
        case 'c': return 0xe163;
        case 'd': return 0xe164;
        case 'e': return 0xe165;
        case 'f': return 0xe166;
        case 'g': return 0xe167;
        case 'h': return 0xe168;
        case 'i': return 0xe169;
        case 'j': return 0xe16a;
        case 'k': return 0xe16b;
        case 'l': return 0xe16c;
        case 'm': return 0xe16d;
        case 'n': return 0xe16e;
        case 'o': return 0xe16f;
        case 'p': return 0xe170;
        case 'q': return 0xe171;
        case 'r': return 0xe172;
        case 's': return 0xe173;
        case 't': return 0xe174;
        case 'u': return 0xe175;
        case 'v': return 0xe176;
        case 'w': return 0xe177;
        case 'x': return 0xe178;
        case 'y': return 0xe179;
        case 'z': return 0xe17a;
        case '{': return 0xe17b;
        case '|': return 0xe17c;
        case '}': return 0xe17d;
        case '~': return 0xe17e;
        case 127: return 0xe17f;
        
        // Any other char, including control chars below space and all non-ASCII text, comes back
        // as itself, so getAlternateFont leaves such text as it was.
        default: return c;

    }
  }
  
  /**
   * Maps printable ASCII by adding 0xe160, into the 96 code points 0xe180 to 0xe1df: space becomes
   * 0xe180 and 'A' (0x41) becomes 0xe1a1. No String helper applies this mapping, so callers
   * convert one char at a time.
   */
  public static int getInvertedChar(char c)
  {
    switch(c)
    {
        case ' ': return 0xe180;
        case '!': return 0xe181;
        case '"': return 0xe182;
        case '#': return 0xe183;
        case '$': return 0xe184;
        case '%': return 0xe185;
        case '&': return 0xe186;
        case '\'': return 0xe187;
        case '(': return 0xe188;
        case ')': return 0xe189;
        case '*': return 0xe18a;
        case '+': return 0xe18b;
        case ',': return 0xe18c;
        case '-': return 0xe18d;
        case '.': return 0xe18e;
        case '/': return 0xe18f;
        case '0': return 0xe190;
        case '1': return 0xe191;
        case '2': return 0xe192;
        case '3': return 0xe193;
        case '4': return 0xe194;
        case '5': return 0xe195;
        case '6': return 0xe196;
        case '7': return 0xe197;
        case '8': return 0xe198;
        case '9': return 0xe199;
        case ':': return 0xe19a;
        case ';': return 0xe19b;
        case '<': return 0xe19c;
        case '=': return 0xe19d;
        case '>': return 0xe19e;
        case '?': return 0xe19f;
        case '@': return 0xe1a0;
        case 'A': return 0xe1a1;
        case 'B': return 0xe1a2;
        case 'C': return 0xe1a3;
        case 'D': return 0xe1a4;
        case 'E': return 0xe1a5;
        case 'F': return 0xe1a6;
        case 'G': return 0xe1a7;
        case 'H': return 0xe1a8;
        case 'I': return 0xe1a9;
        case 'J': return 0xe1aa;
        case 'K': return 0xe1ab;
        case 'L': return 0xe1ac;
        case 'M': return 0xe1ad;
        case 'N': return 0xe1ae;
        case 'O': return 0xe1af;
        case 'P': return 0xe1b0;
        case 'Q': return 0xe1b1;
        case 'R': return 0xe1b2;
        case 'S': return 0xe1b3;
        case 'T': return 0xe1b4;
        case 'U': return 0xe1b5;
        case 'V': return 0xe1b6;
        case 'W': return 0xe1b7;
        case 'X': return 0xe1b8;
        case 'Y': return 0xe1b9;
        case 'Z': return 0xe1ba;
        case '[': return 0xe1bb;
        case '\\': return 0xe1bc;
        case ']': return 0xe1bd;
        case '^': return 0xe1be;
        case '_': return 0xe1bf;
        case '`': return 0xe1c0;
        case 'a': return 0xe1c1;
        case 'b': return 0xe1c2;
        case 'c': return 0xe1c3;
        case 'd': return 0xe1c4;
        case 'e': return 0xe1c5;
        case 'f': return 0xe1c6;
        case 'g': return 0xe1c7;
        case 'h': return 0xe1c8;
        case 'i': return 0xe1c9;
        case 'j': return 0xe1ca;
        case 'k': return 0xe1cb;
        case 'l': return 0xe1cc;
        case 'm': return 0xe1cd;
        case 'n': return 0xe1ce;
        case 'o': return 0xe1cf;
        case 'p': return 0xe1d0;
        case 'q': return 0xe1d1;
        case 'r': return 0xe1d2;
        case 's': return 0xe1d3;
        case 't': return 0xe1d4;
        case 'u': return 0xe1d5;
        case 'v': return 0xe1d6;
        case 'w': return 0xe1d7;
        case 'x': return 0xe1d8;
        case 'y': return 0xe1d9;
        case 'z': return 0xe1da;
        case '{': return 0xe1db;
        case '|': return 0xe1dc;
        case '}': return 0xe1dd;
        case '~': return 0xe1de;
        case 127: return 0xe1df;
        
        // Unmapped chars fall back to 0xe180, the inverted space, rather than passing through, so
        // a tab or an accented letter both give 0xe180 and isWhitespace reports the result as
        // whitespace.
        default: return 0xe180;

    }
  }
  
  
  /**
   * Same loop as getAlternateFont but through getBoxedChar; because unmapped chars become 0xe180,
   * non-ASCII letters in s come out as that glyph, and the result still has exactly s.length()
   * chars.
   */
  public static String getBoxedFont(String s)
  {
    StringBuilder sb=new StringBuilder(2*s.length());
    for (int i=0;i<s.length();i++)
    {
      sb.appendCodePoint(getBoxedChar(s.charAt(i)));
    }
    return sb.toString();
  }

  /**
   * Maps printable ASCII by adding 0xe1c0, into 0xe1e0 to 0xe23f: space becomes 0xe1e0, 'A' (0x41)
   * becomes 0xe201 and 'z' (0x7a) becomes 0xe23a.
   */
  public static int getBoxedChar(char c)
  {
    switch(c)
    {
        case ' ': return 0xe1e0;
        case '!': return 0xe1e1;
        case '"': return 0xe1e2;
        case '#': return 0xe1e3;
        case '$': return 0xe1e4;
        case '%': return 0xe1e5;
        case '&': return 0xe1e6;
        case '\'': return 0xe1e7;
        case '(': return 0xe1e8;
        case ')': return 0xe1e9;
        case '*': return 0xe1ea;
        case '+': return 0xe1eb;
        case ',': return 0xe1ec;
        case '-': return 0xe1ed;
        case '.': return 0xe1ee;
        case '/': return 0xe1ef;
        case '0': return 0xe1f0;
        case '1': return 0xe1f1;
        case '2': return 0xe1f2;
        case '3': return 0xe1f3;
        case '4': return 0xe1f4;
        case '5': return 0xe1f5;
        case '6': return 0xe1f6;
        case '7': return 0xe1f7;
        case '8': return 0xe1f8;
        case '9': return 0xe1f9;
        case ':': return 0xe1fa;
        case ';': return 0xe1fb;
        case '<': return 0xe1fc;
        case '=': return 0xe1fd;
        case '>': return 0xe1fe;
        case '?': return 0xe1ff;
        case '@': return 0xe200;
        case 'A': return 0xe201;
        case 'B': return 0xe202;
        case 'C': return 0xe203;
        case 'D': return 0xe204;
        case 'E': return 0xe205;
        case 'F': return 0xe206;
        case 'G': return 0xe207;
        case 'H': return 0xe208;
        case 'I': return 0xe209;
        case 'J': return 0xe20a;
        case 'K': return 0xe20b;
        case 'L': return 0xe20c;
        case 'M': return 0xe20d;
        case 'N': return 0xe20e;
        case 'O': return 0xe20f;
        case 'P': return 0xe210;
        case 'Q': return 0xe211;
        case 'R': return 0xe212;
        case 'S': return 0xe213;
        case 'T': return 0xe214;
        case 'U': return 0xe215;
        case 'V': return 0xe216;
        case 'W': return 0xe217;
        case 'X': return 0xe218;
        case 'Y': return 0xe219;
        case 'Z': return 0xe21a;
        case '[': return 0xe21b;
        case '\\': return 0xe21c;
        case ']': return 0xe21d;
        case '^': return 0xe21e;
        case '_': return 0xe21f;
        case '`': return 0xe220;
        case 'a': return 0xe221;
        case 'b': return 0xe222;
        case 'c': return 0xe223;
        case 'd': return 0xe224;
        case 'e': return 0xe225;
        case 'f': return 0xe226;
        case 'g': return 0xe227;
        case 'h': return 0xe228;
        case 'i': return 0xe229;
        case 'j': return 0xe22a;
        case 'k': return 0xe22b;
        case 'l': return 0xe22c;
        case 'm': return 0xe22d;
        case 'n': return 0xe22e;
        case 'o': return 0xe22f;
        case 'p': return 0xe230;
        case 'q': return 0xe231;
        case 'r': return 0xe232;
        case 's': return 0xe233;
        case 't': return 0xe234;
        case 'u': return 0xe235;
        case 'v': return 0xe236;
        case 'w': return 0xe237;
        case 'x': return 0xe238;
        case 'y': return 0xe239;
        case 'z': return 0xe23a;
        case '{': return 0xe23b;
        case '|': return 0xe23c;
        case '}': return 0xe23d;
        case '~': return 0xe23e;
        case 127: return 0xe23f;
        
        // The fallback is 0xe180 from the inverted block, not the boxed space 0xe1e0, so unmapped
        // chars in boxed text become the inverted space.
        default: return 0xe180;

    }
  }
  
  /**
   * True for anything Character.isWhitespace accepts plus the space of each mapped block: 0xe120
   * for alternate, 0xe180 for inverted and 0xe1e0 for boxed. Since getInvertedChar and
   * getBoxedChar return 0xe180 for every unmapped char, those positions in converted text also
   * count as whitespace. Other private-use symbols such as DOT do not.
   */
  public static boolean isWhitespace(char c)
  {
      if((Character.isWhitespace(c)) || (c==0xe120) || (c==0xe180) || (c==0xe1e0))
      {
       return true;   
           
      } else {
       
          return false;
      }
      
  }
  
  
}
