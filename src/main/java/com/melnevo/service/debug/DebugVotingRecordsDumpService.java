/*
 * Writes every record of the project's voting record index to the writer supplied by the base
 * class, one line per record. Each line holds the commit descriptor's text, a colon and a space,
 * then the text of the whole entry as its toString produces it.
 */
package com.melnevo.service.debug;

import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;

import java.io.PrintWriter;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service to debug vote recording. Does not change any data.
 */
@ASolmeRioService(id = "debug-dump-voting-records", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(
		description = "Dumps the contents of the vote recording index."
)
public class DebugVotingRecordsDumpService extends DebugDumpServiceBase {

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		VotingRecordIndex votingRecordIndex = openProjectIndex(VotingRecordIndex.class, null);
		PairList<CommitDescriptor, VotingRecord> allRecordings = votingRecordIndex.getAllRecords();
		allRecordings.forEach(entry -> {
			// getFirst() is the commit descriptor. The println below prints the whole entry
			// object, not only its VotingRecord.
			writer.print(entry.getFirst().toString());
			writer.print(": ");
			writer.println(entry.toString());
		});
	}

}
