package org.mellavio.modules.biocore.sequences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.biojava.bio.seq.Sequence;
import org.biojavax.Namespace;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNamespace;
import org.biojavax.bio.seq.RichSequence;
import org.openide.util.NbBundle;

/**
 * Holds the namespace, name, accession, version, description and identifier
 * of a sequence. The constructor is private, so a number of static methods
 * are provided in this class to construct a new rich identifier.
 *
 * <p>There are number of ways to construct one out of simple objects. Please
 * refer to the 'create' methods to get all the possibilities.
 *
 * <p>The 'getCompleteLine' and 'getDescriptionLine' methods return the correct
 * identifiers to use to represent the complete fasta line or just the description
 * line in fasta sequences.
 *
 * @see org.biojavax.RichObjectFactory
 * @see RichIdentifier.create
 * 
 */
public class RichIdentifier extends Identifier 
implements Serializable {
    static final long serialVersionUID = 1L;
    
    /** constant defining a local namespace */
    private static final Namespace LOCAL = (Namespace) RichObjectFactory.
            getObject(SimpleNamespace.class, new Object[]{"lcl"});
    
    /** The namespace */
    private Namespace ns;
    
    /** The name of the sequence that was made somewhat compulsory as all
     *  sequences should have at least a name */
    private String name;
    
    // The rest of the variables that should define a sequence
    /** The accession number */
    private String accession;
    
    /** The version of the sequence/accession */
    private int version = 0;
    
    /** The description of the sequence */
    private String description = null;
    
    /** An identifier (different from the accession that we do not care about
     *  that much) */
    private String id = null;
    
    // ******************** Constructors ******************** //
    
    /**
     * Create a new rich identifier with all the particulars
     */
    public static RichIdentifier create(RichSequence seq){
        
        // A null sequence yields a local identifier with empty name and accession and version 0,
        // rather than throwing.
        if(null==seq)return new RichIdentifier( LOCAL, "", "", 0);
        
        // Null namespace, name or accession from the sequence are replaced with LOCAL or empty
        // strings by the private constructor, so equals and hashCode never see null fields.
        RichIdentifier rid = new RichIdentifier(
            seq.getNamespace(),
            seq.getName(),
            seq.getAccession(),
            seq.getVersion() );
        
        String des = seq.getDescription();
        if(des != null && des.length() != 0){
            // Newlines are flattened to spaces so the description stays on one line;
            // getCompleteLine and getDescriptionLine place it on a single header line, and
            // createFromDescription reads it back from one string.
            if(des.indexOf('\n') != -1) des = des.replace('\n',' ');
            rid.setDescription(des);
        }
        
        // An empty identifier is left unset, so id stays null and getDescriptionLine can still
        // take its short local form.
        String i = seq.getIdentifier();
        if(i != null && i.length() != 0){
            rid.setIdentifier(i);
        }
        
        return rid;
        
    }
    
    /**
     * Create a new rich identifier with all the particulars
     */
    public static RichIdentifier create(Sequence seq){
        // Rich sequences keep their namespace, accession and version; any other sequence only
        // contributes its name, in the local namespace. A null argument goes to the rich overload
        // because the cast resolves the call there.
        if (seq instanceof RichSequence) {
            return create((RichSequence)seq);
        }
        RichIdentifier rid = new RichIdentifier(LOCAL,seq.getName(),"",0);
        return rid;
    }
    
    /**
     * Create a rich identifier from what you have at hand. You cannot do better
     */
    public static RichIdentifier create(
            Namespace ns, String name, 
            String accession, int version){
        
        // The rules used to derive the final name and namespace
        // 1-If the 'ns' is null or the namespace is empty, use the LOCAL one
        // 2-If the name is null, use an empty one
        // 3-If the accession is null, use an empty one
        
        if( null==ns || ns.getName().length() == 0 )ns = LOCAL;
        // Null name and accession become empty strings so compareTo, equals and hashCode can call
        // methods on them without checks.
        if( null==name )name = "";
        if( null==accession )accession = "";
        
        RichIdentifier rid = new RichIdentifier(ns,name,accession,version);
        
        return rid;
        
    }
    
    /**
     * Other possibilities to create rich identifiers from descriptions. This is
     * a pretty forgiving method on the format. This method takes into account
     * these possibilities:
     * <ul>
     * <li>name
     * <li>name description
     * <li>accession.version name description
     * <li>gi identifier accession.version name description
     * <li>gi identifier namespace accession.version name description
     * <li>gi identifier namespace accession.version name (this return 
     *     description being null)
     * <li>namespace accession.version name description
     * <li>namespace accession.version name (this return description being null)
     * </ul>
     * You cannot just have the accession or namespace without the accession.
     * The result of this method is that you have all the data for the sequence
     * with all the fields being set. If, for instance, a certain field is not
     * set, then it will take the default values of the rich identifier:
     * <ul>
     * <li>local namespace
     * <li>empty name
     * <li>empty accession
     * <li>0 version
     * </ul>
     */
    public static RichIdentifier createFromDescription(String des){
        
        // The bar is escaped because split takes a regular expression, and an unescaped bar would
        // match the empty string at every position.
        String delim = "\\|";
        // The the true controlled values for the different variables
        String ns = "", name_description = "", accession_version = "",
                name = "", description = "", accession = "", identifier = "";
        int version = 0;
        
        // Initial check on the string that makes sure the string is ok by 
        // matching these exact strings
        if( des.length()==0 || des.equals("|||") ){
            // An empty string or exactly three bars means no data: return the default local
            // identifier instead of parsing empty tokens. A null argument is not handled and
            // throws here.
            return new RichIdentifier( LOCAL, "", "", 0 );
        }
        
        // The limit of 5 keeps any bars after the fourth inside the last token, so
        // "gi|1|ns|A.2|name x|y" gives name_description "name x|y".
        String tokens[] = des.split( delim, 5 );
        // The typical number of possible tokens is 5, but some might be null
        String start = tokens[0];
        start = start.trim();
        // Only a leading "gi" token marks the identifier form; with fewer than three tokens
        // nothing is taken and every field keeps its default.
        if(start.equals("gi")){
            if( tokens.length==5 ){
                identifier = tokens[1];
                ns = tokens[2];
                accession_version = tokens[3];
                name_description = tokens[4];
            } else if( tokens.length==4 ){
                identifier = tokens[1];
                accession_version = tokens[2];
                name_description = tokens[3];
            } else if( tokens.length==3 ){
                identifier = tokens[1];
                name_description = tokens[2];
            }
        } else {
            // A single token is read as name and description; two tokens as accession.version then
            // name and description.
            if( tokens.length==1 ){
                name_description = tokens[0];
            } else if( tokens.length==2 ){
                accession_version = tokens[0];
                name_description = tokens[1];
            } else {
                ns = tokens[0];
                accession_version = tokens[1];
                name_description = tokens[2];
                // Tokens past the third are appended without their bars, so "ns|A.1|x|y" gives
                // name_description "xy". Because the split limit is 5, at most two tokens are
                // appended.
                for( int more=tokens.length-3; more>0; more-- ){
                    name_description += tokens[tokens.length-more];
                }
            }
        }
        
        // Is there a namespace in there?
        Namespace namespace = LOCAL;
        ns = ns.trim();
        if( ns.length()!=0 ){
            namespace = (Namespace) RichObjectFactory.getObject(
                SimpleNamespace.class,new Object[]{ns});
        }
        
        // The first space splits the name from the description; a leading space means there is no
        // name and the whole trimmed text is the description.
        if( name_description.length()!=0 ){
            // Is there a space in name_description?
            int pos = name_description.indexOf(' ');
            if( pos==-1 ){
                // there are no spaces to we have just a name, no description
                name = name_description;
                // The name is trimmed, so a trailing tab or newline is not kept in the name.
                name = name.trim();
            } else if( pos==0 ){
                // well, that's strange, the name_desc is a description
                name_description = name_description.trim();
                description = name_description;
            } else {
                // typical situation: name followed by description
                // but could also be <local_name> followed by <description>
                // as in: pisum sativum voltage-dependent cation channel subunit 2 (GT1), mrna.
                name = name_description.substring( 0, pos );
                description = name_description.substring( 
                        pos+1, name_description.length() );
                description = description.trim();
            }
        }
        
        // The last dot is taken, so "AB.12.3" gives accession "AB.12" and version 3.
        int pos = accession_version.lastIndexOf('.');
        if( pos>=0 ){
            accession = accession_version.substring( 0, pos );
            // A trailing dot, as in "AB.", gives accession "AB" and leaves the version at 0.
            if( pos<(accession_version.length()-1) ){
                try{
                    version = Integer.parseInt(
                        accession_version.substring(
                            pos+1,
                            accession_version.length() ) );
                } catch (NumberFormatException ex){
                    // A non-numeric suffix is kept as part of the accession, so "AB.x" gives
                    // accession "AB.x" with version 0, instead of failing.
                    accession = accession_version;
                    version = 0;
                }
            }
        } else {
            accession = accession_version;
        }
        
        accession = accession.trim();
        
        // At this point, I have all the pieces of the puzzle
        RichIdentifier rid = new RichIdentifier( namespace, name, 
                accession, version );
        // An empty description or identifier is left null, matching what the rich-sequence factory
        // produces.
        if( description.length()!=0 ){
            rid.setDescription( description );
        }
        if( identifier.length()!=0 ){
            rid.setIdentifier( identifier );
        }
        
        return rid;
        
    }
    
    
    /**
     * Creates a rich identifier from a specific string:
     * <ul>
     * <li>The string should be: 
     * <pre>[namespace|][accession.version|]name</pre>
     * <li>The namespace is optional
     * <li>The accession and version is optional
     * <li>Name could be fake
     * <li>If the string passed is empty the identifier should have a namespace
     *     = LOCAL string
     * <li>Description and identifier are empty
     * </ul>
     * All is put in place for a fast conversion, as this tends to be called
     * a lot and can be a bottleneck in the performance of the module
     */
    public static RichIdentifier createFromString( String s )
    throws IllegalArgumentException{
        
        // Escaped because split takes a regular expression.
        String delim = "\\|";
        // The the true controlled values for the different variables
        String ns = "", name = "", accession_version = "",
                accession = "";
        int version = 0;
        
        // Initial check on the string that makes sure the string is ok by 
        // matching these exact strings
        if( s.length()==0 || s.equals("|||") ){
            return new RichIdentifier( LOCAL, "", "", 0 );
        }
        
        // The limit of 3 keeps any further bars inside the name. Two tokens are read as namespace
        // and accession with an empty name, which differs from the bracketed form shown in the doc
        // comment.
        String tokens[] = s.split( delim, 3 );
        if( tokens.length==1 ){
            name = tokens[ 0 ];
        } else if( tokens.length == 2 ){
            ns = tokens[ 0 ];
            accession_version = tokens[ 1 ];
        } else {
            ns = tokens[ 0 ];
            accession_version = tokens[ 1 ];
            name = tokens[ 2 ];
        }
        
        // Unlike createFromDescription, this uses the first dot and a bad version is an error
        // rather than part of the accession, so "AB.1.2" and "AB." both throw
        // IllegalArgumentException.
        int pos = accession_version.indexOf('.');
        if( pos>=0 ){
            accession = accession_version.substring( 0, pos );
            try{
                version = Integer.parseInt(
                    accession_version.substring(
                        pos+1,
                        accession_version.length() ) );
            } catch (NumberFormatException ex){
                throw new IllegalArgumentException(
                        "Cannot parse version from this string" );
            }
        } else {
            accession = accession_version;
        }
        
        // Is there a namespace in there?
        Namespace namespace = LOCAL;
        ns = ns.trim();
        if( ns.length()!=0 ){
            namespace = (Namespace) RichObjectFactory.getObject(
                SimpleNamespace.class,new Object[]{ns});
        }
        
        RichIdentifier rid = 
            new RichIdentifier( namespace, name, accession, version );
        return rid;
        
    }
    
    /**
     * Creates a rich identifier in the local namespace from a simple name
     * 
     * @param name the name to assign to the identifier
     * @return the created rich identifier
     */
    public static RichIdentifier createFromName( String name ){
        // The name is wrapped as a plain Identifier first and then moved to the local namespace
        // with an empty accession and version 0.
        Identifier id = Identifier.create( name );
        return enrich( id );
    }
    
    /**
     * Enriches a simple identifier, needed for conversions. Use only in the
     * createFromName method
     */
    public static RichIdentifier enrich( Identifier id ){
        // An identifier that is already rich is returned as it is, not copied, so changes to it
        // are seen by every holder.
        if(id instanceof RichIdentifier)return (RichIdentifier)id;
        RichIdentifier rid = new RichIdentifier( LOCAL, id.getName(),"",0 );
        return rid;
    }
    
    /**
     * Private constructor
     */
    private RichIdentifier(Namespace ns, String name, String accession, int version){
        // The superclass receives the raw name, possibly null, before it is normalised; this class
        // keeps its own non-null copy in its name field.
        super(name);
        
        if(null==name)name="";
        if(null==accession)accession="";
        if(null==ns)ns=LOCAL;
        this.ns = ns;
        this.name = name;
        this.accession = accession;
        this.version = version;
    }
    
    // ******************** General ******************** //
    
    /**
     * Getter for the name to be displayed, with the trick of returning the
     * accession number if there is no valid number
     */
    public String getDisplayName(){
        
        // We have no right to pass the test if the name is empty
        String dname = getName(); 
        // The fallback order is name, then accession, then the localised alternate label, so a
        // display name is never empty.
        if( null==dname || dname.length()==0 ) dname = getAccession();
        if( null==dname || dname.length()==0 ){
            dname = NbBundle.getMessage(RichIdentifier.class,
                "LBL_alternatename");
        }
        return dname;
        
    }
    
    /**
     * Returns you the complete line with all the details for a fasta sequences.
     * So even things like the GI identifier are included.
     */
    private String getCompleteLine(){
        
        String des = "";
        
        // The gi prefix is written only when an identifier is present, keeping the line readable
        // by createFromDescription's gi branch.
        if(id != null && id.length() != 0) des += ("gi|" + id + "|");
        
        des += ns.getName()+"|";
        
        String acc = accession == null ? "" : accession;
        // The version is always written, even when it is 0, so "lcl|AB.0|name desc" round-trips
        // with version 0.
        des += (acc+"." + String.valueOf(version) + "|");
        
        if(name != null && name.length() != 0) des += (name);
        if(description != null && description.length() != 0) des += (" "+ description);
        
        return des;
    
    }
    
    /**
     * Returns you the description line that is used within a fasta file. It can
     * be a short description (if no gi code is detected) or the entire line
     * of 'getCompleteLine'.
     */
    public String getDescriptionLine(){
        
        // Any identifier, or a non-local namespace, forces the full form; otherwise the shorter
        // local form is used.
        if(id != null || !ns.getName().equals("lcl")) return getCompleteLine();
        
        String line = "";
        
        if( accession == null || accession.length()==0 ){
            // The accession is not used as description, we use the name
        } else {
            // If the accession equals the name and the version is 0, only the name and description
            // are written, so "X desc" is written instead of "X|X desc".
            if( version==0 && accession.equals(name) ){
                // The version is 0 and the accession is the same as the name,
                // so we forget about the accession
                line += name;
                if(description != null && description.length() != 0) {
                    line += (" "+description);
                }
                return line;
            }
            line += accession;
            // A version of 0 is omitted, giving "AB|name"; parsing that back yields version 0
            // again.
            if( version>0 ) { line += ("."+version); }
            line += "|";
        }
        if( name == null || name.length() == 0 ) {
            // The name doesn't exist and therefore it is not added
        } else {
            line += name;
        }
        if( description != null && description.length() != 0 ){
            line += (" "+description);
        }
        
        return line;
        
    }
    
    /**
     * Returns a string with data from the identifier. The main difference with
     * the normal implementation of RichIdentifier is that it considers that if
     * the namespace is local, and the accession and version are present, then
     * there can be two possibilities to be displayed:
     * <ul>
     * <li>If the accession and the name are identical, there is no point in 
     *     having the name, so we just display the accession and version
     * <li>In an alternative case, we stick with the original implementation.
     * </ul>
     */
    @Override
    public String toString(){
        
        String des = "";
        
        // For non-local namespaces a null accession would print as "null", but the constructor
        // guarantees accession is never null.
        if( !ns.getName().equals("lcl") ){
            des += (ns.getName()+"|");
            des += (accession+"."+String.valueOf(version)+"|");
            des += (name);
        } else {
            if( accession==null || accession.length()==0 ){
                des += name;
            } else {
                // When the accession equals the name, the name is dropped and only
                // "accession.version" is shown.
                if( accession.equals(name) ){
                    des += accession+"."+
                            String.valueOf(version);
                } else {
                    des += accession+"."+String.valueOf(version)+"|";
                    des += name;
                }
            }
        }
        
        return des;
        
    }
    
    /**
     * Standard getter.
     */
    public String getIdentifier() { return id; }
    
    /**
     * Standard setter.
     */
    public void setIdentifier(String id) { this.id = id; }
    
    /**
     * Getter for the namespace.
     */
    public Namespace getNamespace() { return ns; }
    
    /**
     * Standard getter.
     */
    public String getAccession() { return accession; }
    
    /**
     * Standard getter.
     */
    public int getVersion() { return version; }
    
    /**
     * Standard getter.
     */
    public String getDescription() { return description; }
    
    /**
     * Standard setter.
     */
    public void setDescription(String description) { 
        this.description = description;
    }
    
    /** Sets the name in both copies: the superclass one and this class's own. */
    @Override
    public void setName(String n) { super.setName(n); this.name = n == null ? "" : n; }
    
    // ******************** Comparison ******************** //
    
    /**
     * Defines the order among RichIdentifiers.
     */
    @Override
    public int compareTo(Object o){
        
        RichIdentifier other = (RichIdentifier)o;
        
        // Ordering is namespace, then name, then accession, then version, which matches the fields
        // used by equals and hashCode. Description and identifier do not affect it.
        if(!ns.equals(other.getNamespace())) {
            return ns.compareTo(other.getNamespace());
        }
        if(!name.equals(other.getName())) {
            return name.compareTo(other.getName());
        }
        if(!accession.equals(other.getAccession())){ 
            return accession.compareTo(other.getAccession());
        }
        
        // The subtraction can overflow only for versions far apart in sign and size; parsed
        // versions are non-negative ints.
        return version - other.getVersion();
    }
    
    /**
     * So far the same implementation as compareTo, but it could be different
     * in the future, so implement it appropriately.
     */
    @Override
    public boolean equals(Object o){
        
        if (this == o) return true;
        if (o == null || (o instanceof RichIdentifier) == false) {
            return false;
        }
        
        RichIdentifier other = (RichIdentifier)o;
        // Fields are non-null thanks to the constructor, so no null checks are needed here.
        return ns.equals(other.getNamespace()) &&
              (name.equals(other.getName())) &&
              (accession.equals(other.getAccession())) &&
              (version == other.getVersion());
        
    }
    
    /** 
     * The hashcode is consistent with the compareTo and equals methods, trust
     * me and don't change it...
     */
    @Override
    public int hashCode(){
    
        int code = 17;
        // The hash combines the same four fields as equals; changing one without the other breaks
        // hash-based collections.
        code = 37 * code + ns.hashCode();
        code = 37 * code + name.hashCode();
        code = 37 * code + accession.hashCode();
        code = 37 * code + version;
        return code;
    
    }
    
    // ******************** Utilities ******************** //
    
    /**
     * Clones a rich identifier. Here, all data is duplicated in a new rich
     * identifier.
     */
    @Override
    public Object clone(){
        
        // Goes through the private constructor rather than super.clone, so the copy shares the
        // namespace, name and accession objects.
        RichIdentifier newId = new RichIdentifier( getNamespace(),
                getName(), getAccession(), getVersion() );
        newId.setDescription( getDescription() );
        newId.setIdentifier( getIdentifier() );
        return newId;
        
    }
    
    /**
     * To make sure we can serialize these objects.
     * The strategy is to serialize the string representing the rich identifier 
     * and then reconvert it to a rich identifier.
     */
    private void readObject( ObjectInputStream ois )
    throws IOException, ClassNotFoundException {
        
        // The stream holds only the complete line, so any field that getCompleteLine leaves
        // out is not restored.
        String s = (String)ois.readObject();
        RichIdentifier rid = createFromDescription( s );
        this.ns = rid.getNamespace();
        this.name = rid.getName();
        this.accession = rid.getAccession();
        this.version = rid.getVersion();
        this.description = rid.getDescription();
        this.id = rid.getIdentifier();
        
    }
    
    /**
     * It writes out the using the description representation of the object.
     */
    private void writeObject( ObjectOutputStream oos ) throws IOException {
        // Written as one string and parsed back by createFromDescription in readObject; the two
        // formats must stay in step.
        // The gi form is always written, with an empty identifier when there is none, so the
        // split limit keeps any bars of the description inside the last token.
        String line = getCompleteLine();
        if( id == null || id.length() == 0 ) line = "gi||" + line;
        oos.writeObject( line );
    }
    
}
