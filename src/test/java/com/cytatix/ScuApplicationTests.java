package com.cytatix;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cytatix.model.task.Task;
import com.cytatix.model.task.TaskDetail;
import com.cytatix.model.task.TaskService;
import com.cytatix.stubs.FakeDevice;
import com.jayway.jsonpath.JsonPath;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;

/**
 * The endpoints through the running application, against stand-in devices on 127.0.0.2 to 127.0.0.5.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:scu;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
class ScuApplicationTests {

    /**
     * One file serves as the devices' template, as the expected download and as the expected
     * result of the CSV round trip, so those tests compare against the file itself.
     */
    private static final Path TEMPLATE = Path.of("src/main/resources/EL2P_sample_pdu_template.csv");
    private static final FakeDevice EL2P_A;
    private static final FakeDevice EL2P_B;

    static {
        try {
            // The devices start in the static initializer, which runs when the class loads and so
            // before Spring calls devicePort to read EL2P_A's port. The first is started with port
            // 0 and the other three are given EL2P_A.port(), so the single port number handed to
            // the application serves every address.
            EL2P_A = FakeDevice.start("EL2P", "127.0.0.2", 0, "admin", "secret", TEMPLATE);
            // The ES2P and UPS devices are not kept in fields: tests reach them only through HTTP
            // answers, never through their recorded state.
            FakeDevice.start("ES2P", "127.0.0.3", EL2P_A.port(), "admin", "secret", TEMPLATE);
            FakeDevice.start("UPS", "127.0.0.4", EL2P_A.port(), "admin", "secret", TEMPLATE);
            EL2P_B = FakeDevice.start("EL2P", "127.0.0.5", EL2P_A.port(), "admin", "secret", TEMPLATE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void devicePort(final DynamicPropertyRegistry registry) {
        // The application gets one device port for all addresses, which is why every device above
        // was started on the same port.
        registry.add("scu.device.port", EL2P_A::port);
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TaskService taskService;

    @Test
    void configurationByListReachesEachDevice() throws Exception {
        // Both listed addresses are EL2P devices. The device records the nested setting under its
        // dotted path, so {"network":{"hostname":...}} shows up as "network.hostname".
        Task task = apply("\"ipAddresses\":[\"127.0.0.2\",\"127.0.0.5\"]", "{\"network\":{\"hostname\":\"by-list\"}}");

        assertThat(task.getStatus()).isEqualTo("PROCESSED");
        assertThat(task.getTaskDetails()).extracting(TaskDetail::getStatus).containsExactly("PROCESSED", "PROCESSED");
        assertThat(EL2P_A.settings).containsEntry("network.hostname", "by-list");
        assertThat(EL2P_B.settings).containsEntry("network.hostname", "by-list");
    }

    @Test
    void configurationByRangeSkipsExclusionsAndOtherModels() throws Exception {
        Task task = apply("\"ipRange\":\"127.0.0.0/29\",\"exclusions\":[\"127.0.0.5\"]",
                "{\"outlets\":{\"outlet1\":{\"name\":\"by-range\"}}}");

        assertThat(task.getStatus()).isEqualTo("PROCESSED");
        assertThat(EL2P_A.settings).containsEntry("outlets.outlet1.name", "by-range");
        // isNotEqualTo passes whether the key is absent or holds some other value, so the check
        // does not depend on the device's starting settings.
        assertThat(EL2P_B.settings.get("outlets.outlet1.name")).isNotEqualTo("by-range");
    }

    @Test
    void unknownSettingsAndSilentAddressesFailTheirDetails() throws Exception {
        Task task = apply("\"ipAddresses\":[\"127.0.0.2\",\"127.0.0.9\"]", "{\"network\":{\"bogus\":\"1\"}}");

        assertThat(task.getStatus()).isEqualTo("FAILED");
        // Details are looked up by address, so the assertions do not depend on the order in which
        // the details are stored.
        Map<String, TaskDetail> details = task.getTaskDetails().stream()
                .collect(Collectors.toMap(TaskDetail::getIpAddress, detail -> detail));
        assertThat(details.get("127.0.0.2").getStatus()).isEqualTo("ERROR");
        assertThat(details.get("127.0.0.2").getMessage()).contains("network.bogus");
        assertThat(details.get("127.0.0.9").getStatus()).isEqualTo("ERROR");
        assertThat(details.get("127.0.0.9").getMessage()).isNotBlank();
    }

    @Test
    void rangeOverTheLimitFailsDiscovery() throws Exception {
        // A /16 is 2^16 = 65536 addresses, more than the limit of 4096 = 2^12, so a /20 is the
        // largest IPv4 block that is accepted. The task must end with a single detail in ERROR
        // whose message is the one IpRangeUtils builds.
        Task task = apply("\"ipRange\":\"10.0.0.0/16\"", "{\"network\":{\"hostname\":\"never\"}}");

        assertThat(task.getStatus()).isEqualTo("FAILED");
        assertThat(task.getTaskDetails()).singleElement()
                .satisfies(detail -> assertThat(detail.getStatus()).isEqualTo("ERROR"))
                .satisfies(detail -> assertThat(detail.getMessage()).contains("more than the limit of 4096"));
    }

    @Test
    void applyRequestsAreValidated() throws Exception {
        // On its own this fragment is a valid deviceConfiguration; each request body below breaks
        // exactly one rule around it.
        String configuration = "\"deviceConfiguration\":{\"deviceIdentificationDTO\":{\"deviceType\":\"PDU\","
                + "\"deviceModel\":\"EL2P\"},\"configuration\":\"{}\"}";
        // Map.of does not fix an iteration order, which does not matter here because each request
        // is sent and checked on its own. The fourth body has no deviceConfiguration at all, and
        // the expected message is still the one about deviceModel.
        Map<String, String> rejected = Map.of(
                "{\"ipAddresses\":[\"127.0.0.2\"],\"ipRange\":\"127.0.0.0/30\"," + configuration + "}",
                "Provide either an IP address list or an IP range, not both.",
                "{" + configuration + "}", "An IP address list or an IP range is required.",
                "{\"ipAddresses\":[\"127.0.0.2\"],\"exclusions\":[\"127.0.0.3\"]," + configuration + "}",
                "An exclusion list is only supported with an IP range request.",
                "{\"ipRange\":\"127.0.0.0/30\"}", "deviceModel is required for an IP range request.",
                "{\"ipAddresses\":[\"127.0.0.2\"]," + configuration.replace("PDU", "UPS") + "}",
                "deviceType 'UPS' is not valid for deviceModel 'EL2P'. Expected 'PDU'.");
        for (Map.Entry<String, String> request : rejected.entrySet()) {
            // Every rejected body must answer 400 with exactly the mapped text in $.message.
            mvc.perform(post("/api/v1/configuration/apply").contentType(MediaType.APPLICATION_JSON)
                            .content(request.getKey()))
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.message").value(request.getValue()));
        }
    }

    @Test
    void firmwareByListReachesEachDevice() throws Exception {
        // Both listed devices must have recorded the SHA-256 of the image that this call sent.
        String sha256 = updateFirmware("\"ipAddresses\":[\"127.0.0.2\",\"127.0.0.5\"]");

        assertThat(EL2P_A.firmwareSha256).contains(sha256);
        assertThat(EL2P_B.firmwareSha256).contains(sha256);
    }

    @Test
    void firmwareByRangeSkipsExclusions() throws Exception {
        // The devices keep every hash they have received across tests. Because each call sends a
        // random image, EL2P_B cannot hold this hash from an earlier test, so doesNotContain
        // proves that the exclusion worked.
        String sha256 = updateFirmware("\"ipRange\":\"127.0.0.0/29\",\"exclusions\":[\"127.0.0.5\"]");

        assertThat(EL2P_A.firmwareSha256).contains(sha256);
        assertThat(EL2P_B.firmwareSha256).doesNotContain(sha256);
    }

    @Test
    void versionsComeFromTheDeviceAndFailuresStayPerAddress() throws Exception {
        versions("EL2P", "secret", "127.0.0.2", "127.0.0.3", "300.1.1.1")
                .andExpect(jsonPath("$.pduVersionResponse[0].statusCode").value(0))
                .andExpect(jsonPath("$.pduVersionResponse[0].cytatixPdu.pduItemList[1].firmwareVersion")
                        .value("EL2P-FW-2.2.0"))
                .andExpect(jsonPath("$.pduVersionResponse[0].cytatixPdu.pduItemList[1].serialNumber")
                        .value("EL2P-SN-127.0.0.2-2"))
                .andExpect(jsonPath("$.pduVersionResponse[0].cytatixPdu.pduItemList[1].partNumber")
                        .value("EL2P-PN-2"))
                .andExpect(jsonPath("$.pduVersionResponse[1].statusCode").value(-1))
                .andExpect(jsonPath("$.pduVersionResponse[2].statusCode").value(-1))
                .andExpect(jsonPath("$.pduVersionResponse[2].message").isNotEmpty());
        // A wrong password is also reported per entry: the entry gets -1 while the HTTP answer
        // stays 200, as the versions helper requires.
        versions("EL2P", "wrong", "127.0.0.2")
                .andExpect(jsonPath("$.pduVersionResponse[0].statusCode").value(-1));
    }

    @Test
    void versionsOfEs2pAndUpsComeFromTheirDrivers() throws Exception {
        // deviceModel picks how the device is read; the ES2P and the UPS each answer with a single
        // item at index 0.
        versions("ES2P", "secret", "127.0.0.3")
                .andExpect(jsonPath("$.pduVersionResponse[0].cytatixPdu.pduItemList[0].firmwareVersion")
                        .value("ES2P-FW-2.1.0"));
        versions("UPS", "secret", "127.0.0.4")
                .andExpect(jsonPath("$.pduVersionResponse[0].cytatixPdu.pduItemList[0].serialNumber")
                        .value("UPS-SN-127.0.0.4-1"));
    }

    @Test
    void csvTemplateDownloads() throws Exception {
        // The download must match the template file byte for byte.
        mvc.perform(get("/api/v1/configuration/el2p/csvTemplate"))
                .andExpect(status().isOk())
                .andExpect(content().bytes(Files.readAllBytes(TEMPLATE)));
    }

    @Test
    void csvToJsonAndBackKeepsTheRows() throws Exception {
        // The CSV goes up as the multipart part "file", with type and model as request parameters;
        // $.data holds the converted JSON as text, and the gateway value comes from the template.
        String json = JsonPath.read(mvc.perform(multipart("/api/v1/parser/csvToJson")
                        .file(new MockMultipartFile("file", "template.csv", "text/csv", Files.readAllBytes(TEMPLATE)))
                        .param("deviceType", "PDU").param("deviceModel", "EL2P"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), "$.data");
        assertThat((String) JsonPath.read(json, "$.network.ipv4.gateway")).isEqualTo("192.0.2.1");

        // Converting back must give the template's exact lines, so the round trip from CSV to JSON
        // and back to CSV loses no row and changes no order.
        List<String> rows = JsonPath.read(parse("jsonToCsv", json, status().isOk()), "$.data");
        assertThat(rows).isEqualTo(Files.readAllLines(TEMPLATE));
    }

    @Test
    void encryptionChangesOnlyPasswordFieldsAndDecryptionRestoresThem() throws Exception {
        // Two password fields with different names at different depths, plus one field that must
        // stay in plain text.
        String plain = "{\"users\":{\"admin\":{\"password\":\"a1\"}},\"snmp\":{\"v3\":{\"user\":{\"authPassword\":\"b2\"}}},"
                + "\"network\":{\"hostname\":\"h\"}}";
        String encrypted = JsonPath.read(parse("encryptPasswordFieldsInJson", plain, status().isOk()), "$.data");
        assertThat((String) JsonPath.read(encrypted, "$.users.admin.password")).isNotEqualTo("a1");
        assertThat((String) JsonPath.read(encrypted, "$.snmp.v3.user.authPassword")).isNotEqualTo("b2");
        assertThat((String) JsonPath.read(encrypted, "$.network.hostname")).isEqualTo("h");

        String decrypted = JsonPath.read(parse("decryptPasswordFieldsInJson", encrypted, status().isOk()), "$.data");
        // Exact string equality means both the key order and the formatting survive encryption
        // followed by decryption.
        assertThat(decrypted).isEqualTo(plain);
    }

    @Test
    void ciphertextThatDoesNotDecryptIsABadRequest() throws Exception {
        // A password value that the decrypt endpoint cannot decrypt must give a 400 whose message
        // says "does not decrypt".
        String body = parse("decryptPasswordFieldsInJson", "{\"users\":{\"password\":\"bm80UWJuZAktET8xeX89iy==\"}}",
                status().isBadRequest());
        assertThat((String) JsonPath.read(body, "$.message")).contains("does not decrypt");
    }

    @Test
    void savedConfigurationsLiveThroughTheirEndpoints() throws Exception {
        // JsonPath returns the ids as Integer; they are reused as request parameters and compared
        // with the JSON ids.
        Integer el2pId = save("lifecycle-el2p", "PDU", "EL2P", status().isCreated());
        Integer upsId = save("lifecycle-ups", "UPS", "UPS", status().isCreated());

        mvc.perform(get("/api/v1/configuration/getAll"))
                .andExpect(jsonPath("$.configurations[*].name", hasItem("lifecycle-ups")));
        mvc.perform(get("/api/v1/configuration/getByName").param("name", "lifecycle-ups"))
                .andExpect(jsonPath("$.deviceConfiguration.id").value(upsId));
        // The configuration travels as a JSON string, so its inner quotes are escaped, and getById
        // must return exactly that text.
        mvc.perform(post("/api/v1/configuration/update").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + el2pId + ",\"configuration\":\"{\\\"network\\\":{\\\"hostname\\\":\\\"new\\\"}}\"}"))
                .andExpect(status().isOk());
        mvc.perform(get("/api/v1/configuration/getById").param("id", el2pId.toString()))
                .andExpect(jsonPath("$.deviceConfiguration.configuration").value("{\"network\":{\"hostname\":\"new\"}}"));
        // The rename names both the old and the new name; afterwards the new name must report as
        // taken (409) and the old one as free (200).
        mvc.perform(post("/api/v1/configuration/rename").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + upsId + ",\"oldName\":\"lifecycle-ups\",\"newName\":\"lifecycle-ups-2\"}"))
                .andExpect(status().isOk());
        checkName("lifecycle-ups-2", status().isConflict());
        checkName("lifecycle-ups", status().isOk());
        // deleteById accepts only DELETE: a GET gets 405, and the check below shows the record is
        // still there.
        mvc.perform(get("/api/v1/configuration/deleteById").param("id", upsId.toString()))
                .andExpect(status().isMethodNotAllowed());
        checkName("lifecycle-ups-2", status().isConflict());
        mvc.perform(delete("/api/v1/configuration/deleteById").param("id", upsId.toString()))
                .andExpect(status().isNoContent());
        // After the 204, the renamed configuration must be gone from the list.
        mvc.perform(get("/api/v1/configuration/getAll"))
                .andExpect(jsonPath("$.configurations[*].name", not(hasItem("lifecycle-ups-2"))));
    }

    @Test
    void savedConfigurationMistakesAnswerAsDocumented() throws Exception {
        // The second save under the same name must conflict with 409.
        save("taken", "PDU", "EL2P", status().isCreated());
        save("taken", "PDU", "EL2P", status().isConflict());
        // An unknown model and an empty "{}" configuration are each rejected with 400.
        save("unknown-model", "PDU", "XX", status().isBadRequest());
        mvc.perform(post("/api/v1/configuration/save").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"empty\",\"configuration\":{\"deviceIdentificationDTO\":{\"deviceType\":\"PDU\","
                                + "\"deviceModel\":\"EL2P\"},\"configuration\":\"{}\"}}"))
                .andExpect(status().isBadRequest());
        // A name that is not found gives 404, and the message must include that name.
        mvc.perform(get("/api/v1/configuration/getByName").param("name", "absent"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message", containsString("absent")));
        // Id 9999 is taken to be unused: get, delete and update must each answer 404.
        mvc.perform(get("/api/v1/configuration/getById").param("id", "9999")).andExpect(status().isNotFound());
        mvc.perform(delete("/api/v1/configuration/deleteById").param("id", "9999")).andExpect(status().isNotFound());
        mvc.perform(post("/api/v1/configuration/update").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":9999,\"configuration\":\"{\\\"a\\\":1}\"}")).andExpect(status().isNotFound());
    }

    private Task apply(final String targets, final String configuration) throws Exception {
        // The configuration is JSON text inside a JSON string, so its quotes are escaped: {"a":1}
        // becomes "{\"a\":1}". The credentials match the admin/secret pair the devices were
        // started with.
        String request = "{" + targets + ",\"username\":\"admin\",\"password\":\"secret\",\"deviceConfiguration\":"
                + "{\"deviceIdentificationDTO\":{\"deviceType\":\"PDU\",\"deviceModel\":\"EL2P\"},\"configuration\":"
                + "\"" + configuration.replace("\"", "\\\"") + "\"}}";
        // The apply endpoint must answer 200 with the created task, and the helper then waits for
        // that task to end.
        return awaitTask(mvc.perform(post("/api/v1/configuration/apply").contentType(MediaType.APPLICATION_JSON)
                .content(request)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    private String updateFirmware(final String targets) throws Exception {
        // Random UUID text gives a different image, and so a different hash, on every call.
        byte[] image = UUID.randomUUID().toString().getBytes();
        String request = "{" + targets + ",\"username\":\"admin\",\"password\":\"secret\",\"deviceType\":\"PDU\","
                + "\"deviceModel\":\"EL2P\"}";
        // Two parts are sent: the image as "file" and the request as the JSON part "request".
        Task task = awaitTask(mvc.perform(multipart("/api/v1/firmware/update")
                        .file(new MockMultipartFile("file", "fw.bin", "application/octet-stream", image))
                        .file(new MockMultipartFile("request", "", "application/json", request.getBytes())))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        assertThat(task.getStatus()).isEqualTo("PROCESSED");
        // HexFormat.of() writes lower-case hex, which is the form the assertions compare against
        // the hashes the devices recorded.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(image));
    }

    /**
     * Polls the stored task of a create-task response until it ends, for at most 30 seconds.
     */
    private Task awaitTask(final String response) throws InterruptedException {
        // The id is read as a Number because JsonPath may give back an Integer or a Long.
        long id = ((Number) JsonPath.read(response, "$.taskId")).longValue();
        long deadline = System.currentTimeMillis() + 30_000;
        // The task is polled every 100 ms, about 300 times within 30 s. After the deadline the
        // last state is returned as it is, so a task that never ends fails the caller's status
        // assertion instead of hanging the run.
        Task task = taskService.findTaskById(id);
        while (!List.of("PROCESSED", "FAILED").contains(task.getStatus()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            task = taskService.findTaskById(id);
        }
        return task;
    }

    private ResultActions versions(final String model, final String password, final String... addresses) throws Exception {
        String list = String.join("\",\"", addresses);
        return mvc.perform(post("/api/v1/getPduVersion").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ipAddressList\":[\"" + list + "\"],\"username\":\"admin\",\"password\":\""
                                + password + "\",\"deviceModel\":\"" + model + "\"}"))
                .andExpect(status().isOk());
    }

    private String parse(final String endpoint, final String json, final ResultMatcher expected) throws Exception {
        // Every parser call sends PDU and EL2P as parameters; the caller passes the expected
        // status, so the failure cases share this helper.
        return mvc.perform(post("/api/v1/parser/" + endpoint).contentType(MediaType.APPLICATION_JSON).content(json)
                        .param("deviceType", "PDU").param("deviceModel", "EL2P"))
                .andExpect(expected).andReturn().getResponse().getContentAsString();
    }

    private Integer save(final String name, final String type, final String model, final ResultMatcher expected)
            throws Exception {
        String body = mvc.perform(post("/api/v1/configuration/save").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"configuration\":{\"deviceIdentificationDTO\":{\"deviceType\":\""
                                + type + "\",\"deviceModel\":\"" + model + "\"},\"configuration\":\"{\\\"a\\\":1}\"}}"))
                .andExpect(expected).andReturn().getResponse().getContentAsString();
        // Only a successful save carries an id; after a 409 or a 400 the helper returns null.
        return body.contains("\"id\"") ? JsonPath.read(body, "$.deviceConfiguration.id") : null;
    }

    private void checkName(final String name, final ResultMatcher expected) throws Exception {
        // Answers 409 when the name exists and 200 when it is free.
        mvc.perform(post("/api/v1/configuration/checkNameExists").contentType(MediaType.APPLICATION_JSON)
                .content("{\"configurationName\":\"" + name + "\"}")).andExpect(expected);
    }
}
