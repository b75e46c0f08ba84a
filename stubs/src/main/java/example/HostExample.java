/* Stand-in for the host platform: the platform's part of a start, calling the module's services by interface name. */
package example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.IReconTaskQueryService;
import kd.fi.frm.mservice.api.ReconciliationService;

public class HostExample {
    public static void main(String[] args) {
        DB.getConnection();
        DB.runScript("example_data.sql");
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        String request = "{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":%s}";
        for (boolean init : new boolean[] {true, false}) {
            try {
                System.out.println("execute init=" + init + ": " + service.execute(String.format(request, init)));
            } catch (RuntimeException e) {
                System.out.println("execute init=" + init + " failed: " + e.getMessage());
            }
        }
        try {
            System.out.println("queryTask: " + FrmServiceFactory.getService(IReconTaskQueryService.class).queryTask(
                    "{\"bizAppId\":\"ar01\",\"orgId\":100,\"periodId\":202612}"));
        } catch (RuntimeException e) {
            System.out.println("queryTask failed: " + e.getMessage());
        }
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("bizOrgId", List.of(100L));
        snapshot.put("bizBookId", List.of(700L));
        snapshot.put("appId", "ar01");
        snapshot.put("periodId", List.of(202612L));
        System.out.println("enableSnapShot: " + service.enableSnapShot(snapshot));
        System.out.println("snapshots: " + DB.query("select id, planentry, enable from frm_bizperiodsnapshot", List.of()));
        System.out.println("disableSnapShot: " + service.disableSnapShot(snapshot));
        System.out.println("snapshots: " + DB.query("select id, planentry, enable from frm_bizperiodsnapshot", List.of()));
        System.exit(0);
    }
}
