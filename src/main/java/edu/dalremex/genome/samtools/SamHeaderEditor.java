/*
 * Rewrites a SAM or BAM file with an edited header and copies every alignment record unchanged.
 * addAttributes reads the header and applies each non-null argument, with null meaning leave the
 * field as it is. The fields it touches are header tags, every sequence record, the first read
 * group and the first program record. It then streams the records through a writer built from that
 * header. It returns "1" on success and otherwise a message string, never throwing.
 */
package edu.dalremex.genome.samtools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileReader.ValidationStringency;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMProgramRecord;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;

public class SamHeaderEditor {
	
	public String addAttributes(String inputSamOrBamFileName,
			String outputSamOrBamFileName, String bam_version,
			String sort_order, String assembly, String species, String ref_seq_uri, String sample_name, 
			String platform, String platform_unit, String library, String date_run, 
			String sequencing_center, String aligner, String aligner_version) {
		
		// "1" is the success code; only a failed final rename overwrites it, while earlier
		// failures return at once.
		String result = "1";
		
		File inputSamOrBamFile = new File(inputSamOrBamFileName);
		File outputSamOrBamFile = new File(outputSamOrBamFileName);
		SAMFileReader inputSam;
		
		// This static default applies to every reader created afterwards in the process, not only
		// this one, so files with minor format problems can still be read.
		SAMFileReader.setDefaultValidationStringency(ValidationStringency.LENIENT);
		
		try {
			inputSam = new SAMFileReader(inputSamOrBamFile);
		} catch (Exception e) {
			// The exception message becomes the result and no output file is written.
			return e.getMessage();
		}

        // The header is edited in place and later handed to the writer, so every change below must
        // happen before the writer is made.
        SAMFileHeader head = inputSam.getFileHeader();
        
        if (bam_version != null) {
        		head.setAttribute("VN", bam_version);
        }
        if (sort_order != null) {
        		head.setAttribute("SO", sort_order);
        }
        
        // Each given value goes onto every sequence in the dictionary; with three sequences and
        // assembly "HG18", all three get assembly "HG18".
        if (assembly != null || species != null || ref_seq_uri != null) {
        		SAMSequenceDictionary seqDict = head.getSequenceDictionary();
        		List<SAMSequenceRecord> sequences = seqDict.getSequences();
        		for (int i = 0; i < sequences.size(); i++) {
        			SAMSequenceRecord record = sequences.get(i);
        			if (assembly != null) {
        				record.setAssembly(assembly);
        				}
        			if (species != null) {
        				record.setSpecies(species);
        			}
        			if (ref_seq_uri != null) {
        				record.setAttribute("UR", ref_seq_uri);
        			}
        		}
        }
        
        SAMReadGroupRecord rg;
        List<SAMReadGroupRecord> rgList = head.getReadGroups();
	    // Only the first existing read group is edited and any others keep their values; with
	    // none, a new group with ID "0" is built.
	    if (rgList.size() > 0) {
	    		rg = rgList.get(0);
	    } else {
	    		rg = new SAMReadGroupRecord("0");
	    }
        if (sample_name != null) {
        		rg.setSample(sample_name);
        }
        if (platform != null) {
        		rg.setAttribute("PL", platform);
        }
        if (platform_unit != null) {
        		rg.setAttribute("PU", platform_unit);
        }
        if (library != null) {
        		rg.setAttribute("LB", library);
        }
        if (date_run != null) {
        		rg.setAttribute("DT", date_run);
        }
        if (sequencing_center != null) {
        		rg.setAttribute("CN", sequencing_center);
        }
        // A newly created read group is only added if something was set on it
        if (rgList.size() < 1 && rg.getAttributes().size() > 0) {
        		head.addReadGroup(rg);
        }
        
        SAMProgramRecord pg;
	    List<SAMProgramRecord> pgList = head.getProgramRecords();
	    if (pgList.size() > 0) {
	    		pg = pgList.get(0);
	    } else {
	    		pg = new SAMProgramRecord("0");
	    }
        if (aligner != null) {
        		pg.setCommandLine(aligner);
        }
        if (aligner_version != null) {
        		pg.setProgramVersion(aligner_version);
        }
        // As with the read group, a new program record with ID "0" joins the header only if the
        // aligner or version set an attribute on it.
        if (pgList.size() < 1 && pg.getAttributes().size() > 0) {
        		head.addProgramRecord(pg);
        }

	    // Passing true marks records as already in the header's sort order. The file extension
	    // selects SAM or BAM output. The reads go to a file beside the output that then replaces
	    // it, so the output may be the input itself.
	    File tempFile = new File(outputSamOrBamFile.getParentFile(), ".tmp." + outputSamOrBamFile.getName());
	    SAMFileWriter outputSam;
	    try {
	    		outputSam = new SAMFileWriterFactory().makeSAMOrBAMWriter(head, true, tempFile);
	    } catch (Exception e) {
	    		inputSam.close();
	    		return e.getMessage();
	    }
	    // Iterating the reader streams the records in file order.
	    for (SAMRecord rec : inputSam) {
	    		outputSam.addAlignment(rec);
	    }
    	    	
        // The writer is closed first so the temporary file is complete, and the reader is closed
        // before the rename, which matters when output and input are one file.
        outputSam.close();
        inputSam.close();
        // A failed rename is reported only through the returned text.
        if (!tempFile.renameTo(outputSamOrBamFile)) {
        		result = "Failed to replace " + outputSamOrBamFileName;
        }
	    
		return result;
		
	}
	
	public void testAddAttributes () {
	}
	
	public void testFile (String testString) {
	    
		FileWriter fw;
        try {
			fw = new FileWriter(new File("/gscuser/sampleuser/sandbox/test.txt"));
			// FileWriter is opened without append, so each call replaces the file with one
			// timestamped line.
			fw.write(testString + ": This worked at " + new Date() + "\n");
			fw.close();
		} catch (IOException e) {
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace();
		}

	}
	
	public static void main(String[] args) {
		SamHeaderEditor she = new SamHeaderEditor();
		// Input and output name the same file, which the temporary-file step allows.
		she.addAttributes("/gscuser/sampleuser/sandbox/bams/normal.tiny2.bam",
				"/gscuser/sampleuser/sandbox/bams/normal.tiny2.bam",
				"0.J.0", "unsorted", "HG18", "HUMAN", "/path/to/refseq", "samplename2", 
				"illumina", "illumina.run22", "library", 
				"06-12-2009", "gc-center", "/path/to/bwa bwa", "1.0");
	}

}
