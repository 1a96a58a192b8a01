/*
 * Parses UniProt text into a BioJava rich sequence and passes it on as a serializable output.
 * configure stores the bean and sets up the "inputText" input and the "outputSeq" output. execute
 * reads the text with the UniProt reader, keeps only the first record and wraps it. A missing
 * record or a parse failure gives an empty sequence instead.
 */
package org.mellavio.modules.bistro.activity.localactivities.biojava;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SerializableRichSequence;
import org.mellavio.modules.bistro.activity.AbstractActivity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleInputPort;
import org.mellavio.modules.bistro.activity.SimpleOutputPort;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.DataContainerAdapter;
import org.mellavio.modules.bistro.task.TaskExecutionException;
import org.biojava.bio.BioException;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;

public class UniProtToBiojavaActivity extends AbstractActivity<UniProtToBiojavaActivityConfigurationBean>
{
    private final static Logger LOGGER = Logger.getLogger(UniProtToBiojavaActivity.class.getName());

    private UniProtToBiojavaActivityConfigurationBean configBean;

    @Override
    public UniProtToBiojavaActivityConfigurationBean getConfiguration()
    {
        return configBean;
    }

    @Override
    public void configure(UniProtToBiojavaActivityConfigurationBean configBean)
        throws ActivityConfigurationException
    {
        this.configBean = configBean;
        removeInputPorts();
        removeOutputPorts();
        addInputPort(new SimpleInputPort("inputText", "text/plain", 0, this));
        addOutputPort(new SimpleOutputPort("outputSeq", "application/biojavax-seq", 0, this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap)
        throws TaskExecutionException
    {
        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        String inseq = inAdapter.getString("inputText");

        StringReader sr = new StringReader(inseq);
        BufferedReader br = new BufferedReader(sr);
        
        // There is no DNA or protein choice here: every input goes through the UniProt reader, so
        // execute does not consult the bean.
        RichSequenceIterator seqs = RichSequence.IOTools.readUniProt(br, RichObjectFactory.getDefaultNamespace());
        

        RichSequence rseq = null;
        // Only the first entry is read, so text holding several UniProt entries yields just the
        // first one.
        if (seqs.hasNext())
        {
            try
            {
                rseq = seqs.nextRichSequence();
            }
            catch (NoSuchElementException | BioException ex)
            {
                // The failure is logged with its exception and then treated like empty input, so
                // malformed text does not fail the task.
                LOGGER.log(Level.WARNING, "Could not parse UniProt input; an empty sequence is output instead", ex);
                rseq = null;
            }
        }
        // Both empty input and a failed parse leave rseq null at this point, and the factory's
        // empty sequence takes its place.
        if (rseq == null)
            rseq = RichSequenceFactory.createEmptyRichSequence();

        // The output is a wrapper holding the sequence and an identifier built from it, not the
        // BioJava object.
        SerializableRichSequence srseq = RichSequenceFactory.createRichSequenceShadow(rseq, RichIdentifier.create(rseq));

        Map<String, DataContainer> outputMap = new HashMap<String, DataContainer>();
        DataContainerAdapter dc = new DataContainerAdapter(outputMap);
        dc.putSerializable("outputSeq", srseq);

        return outputMap;
    }
}
