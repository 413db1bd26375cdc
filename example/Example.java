/*
 * Runs one content-server command taken from the command line and prints what the server answers.
 * A first argument of "connection" goes to ConnectionCommand before any client is made. Otherwise
 * a client is built from the URL and a context from USER[:PASSWORD], and the command word picks
 * the service whose binder is filled and sent. send treats a negative StatusCode as failure, and
 * fail prints the server's StatusMessage and exits with status 1. Usage errors and unknown
 * commands exit with status 2.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * The library's example: sends one request to a content server and prints the answer.
 * <pre>
 * Example URL USER[:PASSWORD] ping
 * Example URL USER[:PASSWORD] checkin FILE DOCNAME TITLE [FIELD=VALUE ...]
 * Example URL USER[:PASSWORD] search [TEXT]
 * Example URL USER[:PASSWORD] get DOCNAME OUTFILE
 * Example URL USER[:PASSWORD] access DOCNAME [trace]
 * Example connection NAME URL NEW_RUNTIME_URL TIMEOUT_MS KEYSTORE_PASSWORD
 * </pre>
 */
public class Example {

    /**
     * An IdcClientException from run ends the process with status 1; any other exception is left
     * to propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "connection".equals(args[0])) {
            ConnectionCommand.run(Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        try {
            run(args);
        } catch (IdcClientException exp) {
            System.err.println("error: " + exp.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // At least the URL, the user and the command word are needed before anything is built.
        if (args.length < 3) {
            System.err.println("usage: Example URL USER[:PASSWORD] ping|checkin FILE DOCNAME TITLE [FIELD=VALUE ...]"
                    + "|search [TEXT]|get DOCNAME OUTFILE|access DOCNAME [trace]");
            System.exit(2);
        }
        IdcClient client = new IdcClientManager().createClient(args[0]);
        // Only the first colon splits user from password, so "bob:a:b" gives user "bob" and
        // password "a:b". Without a colon the context carries the user name alone.
        int colon = args[1].indexOf(':');
        IdcContext context = (colon < 0) ? new IdcContext(args[1])
                : new IdcContext(args[1].substring(0, colon), args[1].substring(colon + 1));
        String command = args[2];
        DataBinder binder = client.createBinder();
        if ("ping".equals(command)) {
            binder.putLocal("IdcService", "PING_SERVER");
            System.out.println(send(client, context, binder).getLocal("StatusMessage"));
        } else if ("checkin".equals(command)) {
            binder.putLocal("IdcService", "CHECKIN_UNIVERSAL");
            binder.addFile("primaryFile", new TransferFile(new File(args[3])));
            binder.putLocal("dDocName", args[4]);
            binder.putLocal("dDocTitle", args[5]);
            for (String field : Arrays.copyOfRange(args, 6, args.length)) {
                // Each extra field is split at its first '=', so "xComments=a=b" sets xComments to
                // "a=b".
                binder.putLocal(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            System.out.println("dID=" + send(client, context, binder).getLocal("dID"));
        } else if ("search".equals(command)) {
            binder.putLocal("IdcService", "GET_SEARCH_RESULTS");
            // With no search text, the query is sent empty.
            binder.putLocal("QueryText", (args.length > 3) ? args[3] : "");
            DataResultSet results = send(client, context, binder).getResultSet("SearchResults");
            for (DataObject row : results.getRows()) {
                System.out.println(row);
            }
        } else if ("get".equals(command)) {
            binder.putLocal("IdcService", "GET_FILE");
            binder.putLocal("dDocName", args[3]);
            ServiceResponse response = client.sendRequest(context, binder);
            // A failed GET_FILE answers with a binder instead of file content, so fail exits
            // before the output file is created.
            if (response.getResponseType() == ServiceResponse.ResponseType.BINDER) {
                fail(response.getResponseAsBinder());
            }
            // Both streams are closed by try-with-resources even if the copy fails; transferTo
            // returns the number of bytes copied.
            try (InputStream in = response.getResponseStream(); OutputStream out = new FileOutputStream(args[4])) {
                System.out.println(in.transferTo(out) + " bytes written to " + args[4]);
            }
        } else if ("access".equals(command)) {
            // Tracing is on only when the fifth argument is exactly "trace".
            AccessCommand.run(client, context, args[3], args.length > 4 && "trace".equals(args[4]));
        } else {
            System.err.println("unknown command " + command);
            System.exit(2);
        }
    }

    private static DataBinder send(IdcClient client, IdcContext context, DataBinder binder) throws Exception {
        DataBinder answer = client.sendRequest(context, binder).getResponseAsBinder();
        // A missing StatusCode counts as success and only negative codes fail, e.g. "-1" fails
        // while "0" passes.
        if (answer.getLocal("StatusCode") != null && Integer.parseInt(answer.getLocal("StatusCode")) < 0) {
            fail(answer);
        }
        return answer;
    }

    /**
     * fail never returns because it exits with status 1, so callers never go on with a failed
     * answer.
     */
    private static void fail(DataBinder answer) {
        System.err.println("error: " + answer.getLocal("StatusMessage"));
        System.exit(1);
    }
}
