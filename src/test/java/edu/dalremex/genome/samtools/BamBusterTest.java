/*
 * Tests that BamBuster splits one SAM input into a BAM per read group, filed under a folder per
 * library, and that a read with no RG tag makes it return status 1. Each test writes a fixed
 * header with three groups (rg1 and rg2 in libA, rg3 in libB) plus the given reads, runs
 * instanceMain with I= and ODIR= arguments, and then reads the outputs back to compare read names
 * in order.
 */
package edu.dalremex.genome.samtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BamBusterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Runs BamBuster as main does on a SAM with three read groups in two libraries.
	private int bust(String reads) throws Exception {
		File sam = tmp.newFile("in.sam");
		FileWriter fw = new FileWriter(sam);
		fw.write("@HD\tVN:1.0\tSO:unsorted\n"
				+ "@RG\tID:rg1\tSM:s\tLB:libA\tPU:pu1\n"
				+ "@RG\tID:rg2\tSM:s\tLB:libA\tPU:pu2\n"
				+ "@RG\tID:rg3\tSM:s\tLB:libB\tPU:pu3\n" + reads);
		fw.close();
		File odir = tmp.newFolder("out");
		// The returned status is what the tests check, 0 for a full split and 1 for a failed one.
		return new BamBuster().instanceMain(new String[] {"I=" + sam, "ODIR=" + odir});
	}

	private static String read(String name, String rg) {
		// Flag 4 marks the read unmapped, so no reference or position is needed; only the RG tag
		// decides its output file.
		return name + "\t4\t*\t0\t0\t*\t*\t0\t0\tACGT\tIIII\tRG:Z:" + rg + "\n";
	}

	private List<String> readNames(String path) {
		List<String> names = new ArrayList<String>();
		// Paths are relative to the out folder and follow library/ID_PU.bam, for example
		// libA/rg1_pu1.bam.
		SAMFileReader reader = new SAMFileReader(new File(tmp.getRoot(), "out/" + path));
		for (SAMRecord rec : reader) {
			names.add(rec.getReadName());
		}
		reader.close();
		return names;
	}

	@Test
	public void splitsEachReadGroupIntoItsLibraryFolder() throws Exception {
		assertEquals(0, bust(read("a1", "rg1") + read("b1", "rg2") + read("c1", "rg3")
				+ read("a2", "rg1") + read("c2", "rg3")));
		// a1 and a2 keep their input order even though b1 and c1 come between them.
		assertEquals(Arrays.asList("a1", "a2"), readNames("libA/rg1_pu1.bam"));
		assertEquals(Arrays.asList("b1"), readNames("libA/rg2_pu2.bam"));
		assertEquals(Arrays.asList("c1", "c2"), readNames("libB/rg3_pu3.bam"));
	}

	@Test
	public void readWithoutReadGroupEndsWithStatusOneNamingTheRead() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The error is printed to standard output, so it is captured here and restored in finally
		// for later tests.
		System.setOut(new PrintStream(printed));
		try {
			// x1 has no RG tag at all.
			assertEquals(1, bust(read("a1", "rg1") + "x1\t4\t*\t0\t0\t*\t*\t0\t0\tACGT\tIIII\n"));
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("No read group file for read x1"));
	}
}
