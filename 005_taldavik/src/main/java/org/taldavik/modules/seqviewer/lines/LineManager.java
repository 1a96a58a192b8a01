/*
 * Keeps, per document, the line layers contributed by LineLayerFactory services registered under
 * the document's MIME type, and keeps spacer lines between sequence sections consistent. A
 * DocumentLayers object is stored as a document property keyed by its own class. initLayers
 * creates it, updateContainers and getLineContainers read it, and invalidateContainers invalidates
 * its compound container, drops the property and stops listening for factory changes. When the
 * factory lookup changes, the layers are rebuilt and their containers are pushed into one
 * CompoundLineContainer. All public methods synchronize on the singleton.
 */
package org.taldavik.modules.seqviewer.lines;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.taldavik.ibe.seqviewer.lines.LineContainer;
import org.taldavik.ibe.seqviewer.lines.LineLayer;
import org.taldavik.ibe.seqviewer.lines.LineLayerFactory;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.api.editor.mimelookup.MimePath;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.ProxyLookup;

/**
 * Manages the available line types for display in the various
 * document views
 * 
 */
public final class LineManager {
    private static final Logger log=Logger.getLogger(LineManager.class.getName());
    /**
     * Created lazily by getInstance and never reset.
     */
    private static LineManager instance;
    
    /**
     * Gets the global LineManager instance
     * @return the shared instance
     */
    public synchronized static LineManager getInstance() {
        if (instance == null) {
            instance = new LineManager();
        }
        return instance;
    }

    private LineManager() {
    }
    
    
    /**
     * Initialize the line layers for the supplied document
     */
    public synchronized void initLayers(ViewerDocument doc) {
        // Without a sequence nothing is built and any earlier DocumentLayers property is cleared,
        // so the other methods then do nothing for this document.
        if (doc.getSequence()==null) {
            doc.putProperty(DocumentLayers.class, null);
            return;
        }
        // Constructing DocumentLayers starts the lookup and builds the layers at once.
        DocumentLayers docLayers = new DocumentLayers(doc);
        doc.putProperty(DocumentLayers.class, docLayers);
    }

    /**
     * Invalidate all containers that might contain view lines pertaining to the supplied
     * documents.  Across this call all lines should be removed from the document
     */
    public synchronized void invalidateContainers(ViewerDocument doc) {
        DocumentLayers docLayers = (DocumentLayers) doc.getProperty(DocumentLayers.class);
        if (docLayers != null) {
            
            CompoundLineContainer rootContainer=(CompoundLineContainer)docLayers.getContainer();
            if (rootContainer!=null)
                rootContainer.invalidate();
            
            doc.putProperty(DocumentLayers.class, null);
            // Detaching the listener keeps factory changes from rebuilding layers for a document
            // that no longer holds them.
            docLayers.layerResult.removeLookupListener(docLayers.lookupListener);
        }
    }
    
    /**
     * Update all containters that might contain view lines pertaining to the supplied
     * document
     */
    public synchronized void updateContainers(ViewerDocument doc) {

        DocumentLayers docLayers = (DocumentLayers) doc.getProperty(DocumentLayers.class);
        if (docLayers == null) {return;}

        CompoundLineContainer rootContainer=(CompoundLineContainer)docLayers.getContainer();
        if (rootContainer==null) {return;}

        rootContainer.update();

        ViewLine rootLine=doc.getViewLineRootElement();
        ViewLine childLine;
        SequenceLine lastLine=null;
        // With zero or one child there is no neighboring pair to separate. This return and the two
        // above it come before unlockText, so lockText in the finally block only runs after a
        // matching unlock.
        if (rootLine.getElementCount()<=1) return;
        SpaceLine spaceLine;

        SequenceLine firstLine=(SequenceLine)rootLine.getElement(0); //first line is never a spaceline
        lastLine=firstLine;

        try {
            // Spacers are inserted and removed while the text is unlocked; the finally block
            // relocks it even if a cast or an insertion throws.
            doc.unlockText();

            ViewerSettings settings=ViewerSettings.getDefault();
            boolean oneSided=false;
            // Spacers are kept only when some extra row can appear, either through a full
            // representation or through the space, complement or ladder setting; otherwise every
            // spacer is removed.
            if (doc.isFullRepresentation() || settings.isDrawSpace() || settings.isComp() || settings.isLadder())
                oneSided=true;


            if (oneSided) {
                // Walks consecutive pairs, with firstLine as the upper section and lastLine as the
                // one below it. The upper section keeps or gains one spacer when it has rows below
                // its sequence or more than one DNA line, or when the lower section has rows above
                // its sequence. Every child is cast to SequenceLine.
                for (int i=1; i<rootLine.getElementCount(); i++) {
                    childLine=(ViewLine)rootLine.getElement(i);
                    lastLine=(SequenceLine)childLine;

                    if (firstLine.needLowerSpace() || lastLine.needUpperSpace()) { //need a spacer between firstLine, lastLine
                       if (!firstLine.hasSpaceLine()) {
                           spaceLine=new SpaceLine(firstLine);
                           firstLine.insertLine(spaceLine, true);
                       }
                    }
                    else
                       firstLine.removeSpaceLine();
                    firstLine=(SequenceLine)childLine;
                }
                // The bottom section has nothing below it, so its spacer is removed.
                lastLine.removeSpaceLine();
            }
            else { //no spacers needed
                for (int i=1; i<rootLine.getElementCount(); i++) {
                    childLine=(ViewLine)rootLine.getElement(i);
                    lastLine=(SequenceLine)childLine;
                    lastLine.removeSpaceLine();
                }
            }
        }
        finally {
            doc.lockText();
        }
    }
    
    /**
     * Gets the line containers of the specified type that are currently owned
     * by the provided document
     * @param <T> line container type
     * @param doc document to retrieve line containers for
     * @param type line container class to match
     * @return the matching containers, empty when the document has none
     */
    public synchronized <T extends LineContainer> List<T> getLineContainers(ViewerDocument doc, Class<? extends T> type) {
        // Matching uses isAssignableFrom, so containers of subclasses of type are included; the
        // cast to T is unchecked.
        DocumentLayers docLayers = (DocumentLayers)doc.getProperty(DocumentLayers.class);
        List<T> res = new ArrayList<T>();
        if (docLayers!=null) {
            for (LineContainer s:docLayers.containers) {
                if (type.isAssignableFrom(s.getClass()))
                    res.add((T)s);
            }
        }
        return res;
    }
    
    /**
     * Holds, for one document, the factory lookup result, its listener, and the ordered layers
     * with their containers. The compound container is created once and reused on every rebuild.
     */
    static final class DocumentLayers {
        private Lookup.Result<LineLayerFactory> layerResult = null;
        /**
         * Called by the lookup whenever the registered LineLayerFactory instances change.
         */
        private LookupListener lookupListener = new LookupListener(){

            public void resultChanged(LookupEvent ev) {
                rebuildLayers();
            }

        };
        
        private ViewerDocument document;
        private CompoundLineContainer container;
        private List<LineLayer> layers = null;
        private List<LineContainer> containers = null;
        public DocumentLayers(ViewerDocument doc) {
            this.document=doc;
            initLookup();
        }

        public synchronized LineContainer getContainer() {
            return container;
        }
        
        private synchronized void initLookup() {
            MimePath[] p;
            Object mimeType=document.getProperty("mimeType");
            if (mimeType != null) {
               String mime=mimeType.toString();
               p = new MimePath[] { MimePath.parse(mime)};
            }
            else { //if no mimetype is specified, load no line containers
               // With assertions disabled, a missing mimeType leaves layerResult null, and the
               // compound container then receives no layers.
               assert(false) : "You must set the mimeType property in your document";
               p=null;
            }
            if (p != null) {
                List<Lookup> lis = new ArrayList<Lookup>();
                for (MimePath mp : p) {
                    lis.add(MimeLookup.getLookup(mp));
                }
                layerResult = new ProxyLookup(lis.toArray(new Lookup[lis.size()])).lookupResult(LineLayerFactory.class);
            } else {
                layerResult = null;
            }
            if (layerResult != null) {
                layerResult.addLookupListener(lookupListener);
                // Querying the items once after attaching the listener is the usual Lookup idiom
                // for having later changes reported.
                layerResult.allItems();
            }
            rebuildLayers();
        }

        private synchronized void rebuildLayers() {
            if (layerResult != null) {
                Collection<? extends LineLayerFactory> factories = layerResult.allInstances();
                Map<String, LineLayer> idMap = new HashMap<String, LineLayer>();

                // collect the layers of all factories, the first layer of each id wins
                LineLayerFactory.Context ctx = new LineLayerFactory.Context(document);
                // The lookup's factory order settles duplicates: for a repeated layer type id,
                // only the first factory's layer is kept.
                for (LineLayerFactory fact : factories) {
                    LineLayer[] lines = fact.createLines(ctx);
                    if (lines != null) {
                        for (LineLayer ll : lines) {
                            String id = ll.getLayerTypeId();
                            if (!idMap.containsKey(id)) {
                                idMap.put(id, ll);
                            }
                        }
                    }
                }
                layers = new ArrayList<LineLayer>();
                // The TreeSet sorts by LineLayer.LineComparator, and layers that the comparator
                // rates equal collapse into one.
                Set<LineLayer> set = new TreeSet<LineLayer>(new LineLayer.LineComparator());
                set.addAll(idMap.values()); //order layers by their rank
                for (LineLayer ll : set) {
                    layers.add(ll);
                }
                // containers.get(i) is the container of layers.get(i), and applyLayers relies on
                // that matching index.
                List<LineContainer> containers = new ArrayList<LineContainer>();
                for (LineLayer ll:layers)
                    containers.add(ll.getContainer());
                this.containers=containers;
            } else {
                this.layers = null;
                this.containers=null;
            }
            if (container == null)
                container = new CompoundLineContainer(document);

            applyLayers(container);
        }

        /**
         * Passes the containers to the compound container in layer order, or null when there is no
         * lookup result.
         */
        private synchronized void applyLayers(CompoundLineContainer compoundContainer) {
            if (layers != null) {
                List<LineContainer> containers = new ArrayList<LineContainer>();
                for (LineLayer ll:layers) {
                    int i=layers.indexOf(ll);
                    containers.add(this.containers.get(i));
                }
                compoundContainer.setLayers(containers.toArray(new LineContainer[containers.size()]));
            } else {
                compoundContainer.setLayers(null);
            }
        }
    }
}
