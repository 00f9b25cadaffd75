package org.solmerio.engine.service.handler;

import javax.ws.rs.Path;

/** Reaches the services on project scope: /p/{project}/{id}/{target}. */
@Path("p/{project}/{service}{target: (/.*)?}")
public class ProjectSolmeRioServiceHandler extends SolmeRioServiceHandler {
	// The handling is inherited; the project comes from the path.
}
