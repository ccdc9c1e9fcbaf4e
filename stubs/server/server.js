/*
 * Stand-in for the LanteNix back end, which can't be had here: PostGraphile v4 over the
 * PostgreSQL database that start.sh loads from sql/, with the REST stand-ins of rest.js in front.
 * Auth headers are accepted and not checked; the Authorization header (on the stand-in a user's id
 * token is the user's id) reaches SQL as the setting lantenix.user_id.
 * Settings (environment): DATABASE_URL, PORT, SCHEMA_PATH (where the exported schema is written),
 * STANDIN_AUTH_API_KEY (the sign-in service's key, rest.js).
 */
const http = require('http');
const { postgraphile } = require('postgraphile');
const rest = require('./rest');
const ConnectionFilterPlugin = require('postgraphile-plugin-connection-filter');
const PgSimplifyInflectorPlugin = require('@graphile-contrib/pg-simplify-inflector');

// BigInt values go out as JSON numbers, which the client reads them as.
const BigIntAsNumberPlugin = (builder) => {
  builder.hook('finalize', (schema) => {
    schema.getType('BigInt').serialize = (value) => Number(value);
    return schema;
  });
};

const graphql = postgraphile(process.env.DATABASE_URL, 'public', {
  appendPlugins: [PgSimplifyInflectorPlugin, ConnectionFilterPlugin, BigIntAsNumberPlugin],
  setofFunctionsContainNulls: false,
  exportGqlSchemaPath: process.env.SCHEMA_PATH,
  sortExport: true,
  disableQueryLog: true,
  pgSettings: (req) => ({ 'lantenix.user_id': req.headers.authorization || '' }),
});

http.createServer((req, res) => rest(req, res) || graphql(req, res)).listen(Number(process.env.PORT), '127.0.0.1', () => {
  console.log(`stand-in back end on http://127.0.0.1:${process.env.PORT}/graphql`);
});
