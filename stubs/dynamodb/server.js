// Stand-in for the DynamoDB service used by the plug-in's tests and example:
// dynalite (an in-memory DynamoDB) plus the few operations it lacks
// (DescribeEndpoints, backups and global tables), kept in memory here.
'use strict';
const http = require('http');
const crypto = require('crypto');
const dynalite = require('dynalite');

const HOST = '127.0.0.1';
const CONTENT_TYPE = 'application/x-amz-json-1.0';
const ERROR_PREFIX = 'com.amazonaws.dynamodb.v20120810#';

function portArg(argv) {
  const i = argv.indexOf('--port');
  if (i < 0) return 8000;
  const port = Number(argv[i + 1]);
  if (!Number.isInteger(port) || port < 0 || port > 65535) {
    console.error('usage: node server.js [--port N]');
    process.exit(2);
  }
  return port;
}

const backups = [];
const globalTables = new Map();
let dynaPort;
let ownPort;

function send(res, status, headers, body) {
  res.writeHead(status, headers);
  res.end(body);
}

function reply(res, status, obj) {
  const body = JSON.stringify(obj);
  send(res, status, { 'Content-Type': CONTENT_TYPE, 'Content-Length': Buffer.byteLength(body) }, body);
}

function error(res, type, message, status = 400) {
  reply(res, status, { __type: ERROR_PREFIX + type, message });
}

// Sends a request to dynalite; resolves to { status, headers, body }.
function toDynalite(method, path, headers, body) {
  return new Promise((resolve, reject) => {
    const req = http.request({ host: HOST, port: dynaPort, method, path, headers }, (res) => {
      const chunks = [];
      res.on('data', (c) => chunks.push(c));
      res.on('end', () => resolve({ status: res.statusCode, headers: res.headers, body: Buffer.concat(chunks) }));
      res.on('error', reject);
    });
    req.on('error', reject);
    req.end(body);
  });
}

// Asks dynalite for the table, reusing the caller's signing headers.
// Returns the Table description, or null after passing dynalite's error on.
async function describeTable(req, res, tableName) {
  const body = Buffer.from(JSON.stringify({ TableName: tableName }));
  const headers = { ...req.headers, 'x-amz-target': 'DynamoDB_20120810.DescribeTable', 'content-length': body.length };
  const out = await toDynalite('POST', '/', headers, body);
  if (out.status !== 200) {
    send(res, out.status, out.headers, out.body);
    return null;
  }
  return JSON.parse(out.body.toString('utf8')).Table;
}

const now = () => Math.floor(Date.now() / 1000);

const operations = {
  DescribeEndpoints(req, res) {
    reply(res, 200, { Endpoints: [{ Address: `${HOST}:${ownPort}`, CachePeriodInMinutes: 1440 }] });
  },

  async CreateBackup(req, res, input) {
    const table = await describeTable(req, res, input.TableName);
    if (!table) return;
    const backup = {
      TableName: table.TableName,
      TableId: table.TableId,
      TableArn: table.TableArn,
      BackupArn: `arn:aws:dynamodb:us-east-1:000000000000:table/${table.TableName}/backup/${Date.now()}-${crypto.randomBytes(4).toString('hex')}`,
      BackupName: input.BackupName,
      BackupCreationDateTime: now(),
      BackupStatus: 'AVAILABLE',
      BackupType: 'USER',
      BackupSizeBytes: table.TableSizeBytes || 0,
    };
    backups.push(backup);
    const { BackupArn, BackupName, BackupSizeBytes, BackupStatus, BackupType, BackupCreationDateTime } = backup;
    reply(res, 200, { BackupDetails: { BackupArn, BackupName, BackupSizeBytes, BackupStatus, BackupType, BackupCreationDateTime } });
  },

  ListBackups(req, res, input) {
    const list = backups.filter((b) => !input.TableName || b.TableName === input.TableName);
    reply(res, 200, { BackupSummaries: list });
  },

  async CreateGlobalTable(req, res, input) {
    const name = input.GlobalTableName;
    if (globalTables.has(name)) return error(res, 'GlobalTableAlreadyExistsException', 'Global table already exists');
    if (!(await describeTable(req, res, name))) return;
    const description = {
      ReplicationGroup: (input.ReplicationGroup || []).map((r) => ({ RegionName: r.RegionName, ReplicaStatus: 'ACTIVE' })),
      GlobalTableArn: `arn:aws:dynamodb::000000000000:global-table/${name}`,
      CreationDateTime: now(),
      GlobalTableStatus: 'ACTIVE',
      GlobalTableName: name,
    };
    globalTables.set(name, description);
    reply(res, 200, { GlobalTableDescription: description });
  },

  ListGlobalTables(req, res, input) {
    let names = [...globalTables.keys()].sort();
    if (input.RegionName) {
      names = names.filter((n) => globalTables.get(n).ReplicationGroup.some((r) => r.RegionName === input.RegionName));
    }
    if (input.ExclusiveStartGlobalTableName) names = names.filter((n) => n > input.ExclusiveStartGlobalTableName);
    const limit = input.Limit > 0 ? input.Limit : 100;
    const page = names.slice(0, limit);
    const out = {
      GlobalTables: page.map((n) => ({
        GlobalTableName: n,
        ReplicationGroup: globalTables.get(n).ReplicationGroup.map((r) => ({ RegionName: r.RegionName })),
      })),
    };
    if (names.length > page.length) out.LastEvaluatedGlobalTableName = page[page.length - 1];
    reply(res, 200, out);
  },

  DescribeGlobalTable(req, res, input) {
    const description = globalTables.get(input.GlobalTableName);
    if (!description) return error(res, 'GlobalTableNotFoundException', 'Global table not found');
    reply(res, 200, { GlobalTableDescription: description });
  },
};

async function handle(req, res, body) {
  const target = String(req.headers['x-amz-target'] || '');
  const name = target.includes('.') ? target.slice(target.indexOf('.') + 1) : '';
  if (Object.hasOwn(operations, name)) {
    let input;
    try {
      input = body.length ? JSON.parse(body.toString('utf8')) : {};
    } catch (e) {
      return reply(res, 400, { __type: 'com.amazon.coral.service#SerializationException' });
    }
    return operations[name](req, res, input || {});
  }
  const out = await toDynalite(req.method, req.url, req.headers, body);
  send(res, out.status, out.headers, out.body);
}

const db = dynalite({ createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 });
db.listen(0, HOST, () => {
  dynaPort = db.address().port;
  const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      handle(req, res, Buffer.concat(chunks)).catch((e) => {
        if (!res.headersSent) error(res, 'InternalServerError', String(e && e.message), 500);
        else res.destroy();
      });
    });
  });
  server.on('error', (e) => {
    console.error(`DynamoDB stand-in: ${e.message}`);
    process.exit(1);
  });
  server.listen(portArg(process.argv.slice(2)), HOST, () => {
    ownPort = server.address().port;
    console.log(`DynamoDB stand-in listening on http://${HOST}:${ownPort}`);
  });
});
