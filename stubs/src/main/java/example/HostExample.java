/* Stand-in for the host platform: the platform's part of a start, calling the module's services by interface name. */
package example;

import kd.bos.db.DB;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.IReconTaskQueryService;
import kd.fi.frm.mservice.api.ReconciliationService;

public class HostExample {
    public static void main(String[] args) {
        DB.getConnection();
        DB.runScript("example_data.sql");
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        String request = "{\"orgNumber\":\"100\",\"appNumber\":\"ar\",\"periodNumber\":\"2026-12\",\"init\":false}";
        try {
            System.out.println("execute: " + service.execute(request));
        } catch (RuntimeException e) {
            System.out.println("execute failed: " + e.getMessage());
        }
        try {
            System.out.println("queryTask: " + FrmServiceFactory.getService(IReconTaskQueryService.class).queryTask(request));
        } catch (RuntimeException e) {
            System.out.println("queryTask failed: " + e.getMessage());
        }
        System.exit(0);
    }
}
