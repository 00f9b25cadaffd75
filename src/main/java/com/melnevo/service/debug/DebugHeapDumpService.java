package com.melnevo.service.debug;

import com.sun.management.HotSpotDiagnosticMXBean;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service that provides a heap dump. Disadvantages: Causes a "stop the world
 * pause", the dump can be huge (heap size + some overhead) and writing it to disk may
 * not be feasible.
 */
@Path("api/debug/heap-dump")
public class DebugHeapDumpService {

    /**
     * Object name under which the platform MBean server registers the HotSpot diagnostic bean; a
     * proxy is built from it rather than a direct reference.
     */
    private static final String HOTSPOT_MXBEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    /**
     * Cached instance of the HotSpot diagnostic bean.
     */
    private static volatile HotSpotDiagnosticMXBean mxBeanInstance = null;

    /**
     * Creates and downloads a heap dump using the HotSpot Diagnostic interface. Note that JVMs other than Oracle or
     * OpenJDK might not support this API, in which case this endpoint will return a 500 response.
     */
    @GET
    @Operation(
            summary = "Download heap dump",
            description = "Downloads a heap dump in HProf format. The API requires a HotSpot-based JVM.",
            tags = "Debugging"
    )
    @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
    @Produces(MediaType.WILDCARD)
    public Response getHeapDump(@Parameter(description = "Whether dead (i.e., unreachable) objects are included in the heap dump.") @QueryParam("include-dead-objects") @DefaultValue("false") boolean includeDeadObjects) throws InternalServerErrorException, IOException {
        // A random UUID name gives each request its own file, so concurrent dumps never collide
        // and dumpHeap never finds an existing target.
        File heapDump = new File(FileSystemUtils.getTmpDir(), UUID.randomUUID() + ".hprof");

        // Fails with a 500 before any file is written if the JVM lacks the bean. The flag passed
        // to dumpHeap is inverted because its second argument means "live objects only".
        HotSpotDiagnosticMXBean mxBean = getHotSpotDiagnosticMXBeanInstance();

        // The target file must not exist and must be writeable, or else the dumpHeap call will fail.
        // Here the temp file should never exist, as it is newly generated. We write to the temp directory,
        // so write permission is assumed.
        mxBean.dumpHeap(heapDump.getAbsolutePath(), !includeDeadObjects);

        // The file is read only when the response body is written, and it is deleted in finally
        // even if the copy throws.
        StreamingOutput streamingOutput = output -> {
            try (InputStream in = new BufferedInputStream(new FileInputStream(heapDump))) {
                FileSystemUtils.copy(in, output);
            } finally {
                heapDump.delete();
            }
        };

        return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE,
                heapDump.getName());
    }

    /**
     * Returns the {@link HotSpotDiagnosticMXBean} instance.
     */
    private static HotSpotDiagnosticMXBean getHotSpotDiagnosticMXBeanInstance()
            throws InternalServerErrorException {
        // Double-checked locking.
        if (mxBeanInstance == null) {
            // The volatile field plus a second check under the class lock means racing requests
            // create only one proxy and see it fully published.
            synchronized (DebugHeapDumpService.class) {
                if (mxBeanInstance == null) {
                    // Initialise the MXBean instance.
                    mxBeanInstance = createMXBeanInstance(HOTSPOT_MXBEAN_NAME, HotSpotDiagnosticMXBean.class);
                }
            }
        }

        // If creation threw, the field stays null, so the next request tries again.
        return mxBeanInstance;
    }

    /**
     * Creates a new platform MXBean using the given name and returns a new instance implementing the supplied type.
     */
    private static <T> T createMXBeanInstance(String mxBeanName, Class<T> mxBeanInterface)
            throws InternalServerErrorException {
        // Any failure, such as an unknown name or an interface mismatch, becomes a 500 carrying
        // the bean name.
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            return ManagementFactory.newPlatformMXBeanProxy(server, mxBeanName, mxBeanInterface);
        } catch (Exception e) {
            throw new InternalServerErrorException(
                    String.format("Could not create %s MXBean. Does the JVM implement it?", mxBeanName), e);
        }
    }
}
