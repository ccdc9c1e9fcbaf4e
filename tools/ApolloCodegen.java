/*
 * Build step: runs Apollo Kotlin's compiler, which has no Maven plugin, on the GraphQL documents
 * (src/main/graphql) against the schema that the stand-in back end exports, and writes the Kotlin
 * into the output folder.
 * Arguments: schema file, output folder, project folder.
 */
import com.apollographql.apollo.compiler.EntryPoints;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ApolloCodegen {
    /**
     * The arguments must come in this order: schema file, output folder, project folder.
     */
    public static void main(String[] args) throws IOException {
        File schema = new File(args[0]);
        Path out = Path.of(args[1]);
        Path base = Path.of(args[2]);
        // The build stops before anything is deleted if the schema has not been exported.
        if (!schema.isFile()) {
            throw new IllegalStateException("No schema at " + schema + ": start the stand-in back end first (stubs/server/start.sh)");
        }
        if (Files.exists(out)) {
            try (Stream<Path> old = Files.walk(out)) {
                // The files are sorted in reverse, so children come before their folders, and
                // File.delete can only remove folders that are empty.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // The options folder sits next to the output folder, so the cleanup above leaves it alone;
        // each run overwrites its files.
        Path options = out.resolveSibling("apollo-options");
        Files.createDirectories(options);

        List<Object> documents = new ArrayList<>();
        try (Stream<Path> files = Files.walk(base, 5)) {
            // The walk goes at most five levels deep, and the pattern keeps only .graphql files
            // directly in src/main/graphql. Sorting gives the compiler the same order on every
            // run.
            files.filter(p -> base.relativize(p).toString().matches("src/main/graphql/[^/]+\\.graphql"))
                .sorted()
                .forEach(p -> {
                    // Each document adds two entries, its relative path and then its file, which
                    // is the same shape as the schema list passed to buildSources.
                    documents.add(base.relativize(p).toString());
                    documents.add(p.toFile());
                });
        }

        // Datetime is read and passed as kotlinx.datetime.Instant and JSON as kotlinx.serialization's
        // JsonElement, where the schema has them.
        String schemaText = Files.readString(schema.toPath());
        List<String> types = new ArrayList<>(), adapters = new ArrayList<>();
        // A mapping is added only if the schema declares that scalar. A schema with only Datetime
        // gives one entry in each list, and one with neither gives empty objects.
        if (schemaText.contains("scalar Datetime")) {
            types.add("\"Datetime\": \"kotlinx.datetime.Instant\"");
            adapters.add("\"Datetime\": \"com.lantenix.client.InstantAdapter\"");
        }
        if (schemaText.contains("scalar JSON")) {
            types.add("\"JSON\": \"kotlinx.serialization.json.JsonElement\"");
            adapters.add("\"JSON\": \"com.lantenix.client.JsonElementAdapter\"");
        }
        File schemaOptions = write(options.resolve("schema.json"), "{"
            + "\"scalarTypeMapping\": {" + String.join(", ", types) + "},"
            + "\"scalarAdapterMapping\": {" + String.join(", ", adapters) + "},"
            + "\"generateDataBuilders\": null}");
        // Only the target language and package name are set here; the other codegen options are
        // written as JSON null.
        File codegenOptions = write(options.resolve("codegen.json"), "{"
            + "\"targetLanguage\": \"KOTLIN_1_9\", \"packageName\": \"com.lantenix.service.graphql\","
            + "\"rootPackageName\": null, \"decapitalizeFields\": null, \"useSemanticNaming\": null,"
            + "\"generateMethods\": null, \"operationManifestFormat\": null, \"generateSchema\": null,"
            + "\"generatedSchemaName\": null, \"sealedClassesForEnumsMatching\": null, \"generateAsInternal\": null,"
            + "\"addUnknownForEnums\": null, \"addDefaultArgumentForInputObjects\": null, \"generateFilterNotNull\": null,"
            + "\"generateInputBuilders\": null, \"addJvmOverloads\": null, \"requiresOptInAnnotation\": null,"
            + "\"jsExport\": null, \"generateModelBuilders\": null, \"classesForEnumsMatching\": null,"
            + "\"generatePrimitiveTypes\": null, \"nullableFieldStyle\": null,"
            + "\"generateFragmentImplementations\": null, \"generateQueryDocument\": null}");
        // generateOptionalOperationVariables false and operationBased models are the only IR
        // options given a value.
        File irOptions = write(options.resolve("ir.json"), "{"
            + "\"fieldsOnDisjointTypesMustMerge\": null, \"decapitalizeFields\": null, \"flattenModels\": null,"
            + "\"warnOnDeprecatedUsages\": null, \"failOnWarnings\": null, \"addTypename\": null,"
            + "\"generateOptionalOperationVariables\": false, \"alwaysGenerateTypesMatching\": null,"
            + "\"codegenModels\": \"operationBased\"}");

        // The schema is passed as a name paired with its file, compiler messages go to standard
        // output, and the Kotlin is written into the output folder.
        new EntryPoints().buildSources(
            Map.of(), 3, true,
            List.of("schema.graphqls", schema), documents,
            schemaOptions, codegenOptions, irOptions,
            System.out::println, null, out.toFile());
    }

    /**
     * Files.writeString creates the file or truncates it, and the File is returned so it can be
     * passed to buildSources.
     */
    private static File write(Path path, String json) throws IOException {
        return Files.writeString(path, json).toFile();
    }
}
