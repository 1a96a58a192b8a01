/*
 * Parses GenBank text into a BioJava rich sequence and passes it on as a serializable output.
 * configure stores the bean and sets up the "inputText" input and the "outputSeq" output. execute
 * reads the text, chooses the DNA or protein GenBank reader from the bean's flag, keeps only the
 * first record and wraps it. Because execute reads the bean, configure has to be called first.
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

public class GenBankToBiojavaActivity extends AbstractActivity<GenBankToBiojavaActivityConfigurationBean>
{
    private final static Logger LOGGER = Logger.getLogger(GenBankToBiojavaActivity.class.getName());

    private GenBankToBiojavaActivityConfigurationBean configBean;

    @Override
    public GenBankToBiojavaActivityConfigurationBean getConfiguration()
    {
        return configBean;
    }

    @Override
    public void configure(GenBankToBiojavaActivityConfigurationBean configBean)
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
        RichSequenceIterator seqs = null;

        // When the flag is false, the default, the text is read as nucleotide GenBank; when it is
        // true, it is read as a protein entry.
        if (configBean.isProteinParser() == false)
        {
            seqs = RichSequence.IOTools.readGenbankDNA(br, RichObjectFactory.getDefaultNamespace());
        }
        else
        {
            seqs = RichSequence.IOTools.readGenbankProtein(br, RichObjectFactory.getDefaultNamespace());
        }
        

        RichSequence rseq = null;
        // Only the first record is consumed, so text with several GenBank entries yields just the
        // first one.
        if (seqs.hasNext())
        {
            try
            {
                rseq = seqs.nextRichSequence();
            }
            catch (NoSuchElementException | BioException ex)
            {
                // A parse failure is logged as a warning with its exception and then handled like
                // empty input, so malformed GenBank text does not fail the task.
                LOGGER.log(Level.WARNING, "Could not parse GenBank input; an empty sequence is output instead", ex);
                rseq = null;
            }
        }
        // Reached with null both when the text held no record and when parsing failed; either case
        // outputs the factory's empty sequence.
        if (rseq == null)
            rseq = RichSequenceFactory.createEmptyRichSequence();

        // The output is a wrapper pairing the sequence with an identifier derived from it, rather
        // than the BioJava object itself.
        SerializableRichSequence srseq = RichSequenceFactory.createRichSequenceShadow(rseq, RichIdentifier.create(rseq));

        // The result map holds the single "outputSeq" entry that matches the output port declared
        // in configure.
        Map<String, DataContainer> outputMap = new HashMap<String, DataContainer>();
        DataContainerAdapter dc = new DataContainerAdapter(outputMap);
        dc.putSerializable("outputSeq", srseq);

        return outputMap;
    }
}
